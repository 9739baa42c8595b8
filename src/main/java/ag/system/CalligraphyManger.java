/*
 * Sets up app-wide fonts: init registers a Calligraphy interceptor with ViewPump, so inflated
 * views get the default font asset or the one named by the fontPath attribute, then loads three
 * typefaces from assets into static fields read through the getters. Before init, or if it fails,
 * the getters return null. Every failure is printed and swallowed. faceMono is not assigned in
 * this class, so getFaceMono returns null unless a subclass or other code in the package sets it.
 */
package ag.system;

import ag.a24h.R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

public class CalligraphyManger {
    private final static String TAG = CalligraphyManger.class.getSimpleName();
    protected static Typeface face;
    protected static Typeface faceHead;
    protected static Typeface faceMono;
    protected static Typeface faceFocus;

    public static Typeface getFaceHead() {
        return faceHead;
    }
    public static Typeface getFaceMono() {
        return faceMono;
    }
    public static Typeface getFace() {
        return face;
    }
    public static Typeface getFaceFocus() {
        return faceFocus;
    }

    public static void init(final Context context){
        try {
            Log.i(TAG, "init");
            // A view's fontPath attribute overrides the default regular font for that view.
            final CalligraphyConfig config =
                    new CalligraphyConfig.Builder()
                            .setDefaultFontPath("fonts3/euclidcirculara_regular.ttf")
                            .setFontAttrId(R.attr.fontPath)
                            .build();

            // ViewPump.init sets the global interceptor chain, so it must run before views are
            // inflated for the fonts to apply.
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(new CalligraphyInterceptor(config))
                    .build());

            Log.i(TAG, "initCalligraphyInterceptor");
            // createFromAsset throws a RuntimeException for a missing asset, caught below, so any
            // typeface assigned after the failing one stays null.
            face = Typeface.createFromAsset(context.getAssets(), "fonts3/euclidcirculara_medium.ttf");
            faceFocus = Typeface.createFromAsset(context.getAssets(), "fonts3/euclidcirculara_bold.ttf");
            faceHead = Typeface.createFromAsset(context.getAssets(), "fonts3/euclidcirculara_semibold.ttf");
            Log.i(TAG, "initCalligraphyInterceptor: fonts");
        }
        catch (NoSuchMethodError | NoClassDefFoundError | Resources.NotFoundException e){
            e.printStackTrace();
        }   catch (VerifyError | IncompatibleClassChangeError e){
            e.printStackTrace();
        }   catch (RuntimeException e){
            e.printStackTrace();
        }
    }
}
