/*
 * Sets Toasty's global style: a regular font loaded from assets, then tinted icons and text size
 * 12. Each step has its own try, so a missing font does not stop the second step. The outer catch
 * handles linkage errors from either step.
 */
package ag.common.wrapper;

import ag.common.tools.WinTools;

import android.graphics.Typeface;

import es.dmoral.toasty.Toasty;

public class ToastyWrapper extends ag.common.wrapper.Wrapper {
    private static final String TAG = "ag.common.wrapper.ToastyWrapper";


    public static void init() {
        try {
            try {
                Typeface font = Typeface.createFromAsset(WinTools.getContext().getAssets(), "fonts3/euclidcirculara_regular.ttf");
                Toasty.Config.getInstance().setToastTypeface(font).apply();
            } catch (NoSuchMethodError | Exception ignore) {
                ignore.printStackTrace();

            }
            try {
                Toasty.Config.getInstance().tintIcon(true)
                        .setTextSize(12)
                        .apply();
            } catch (NoSuchMethodError not) {
                not.printStackTrace();
            }
        } catch (NoSuchFieldError | VerifyError | NoClassDefFoundError | ClassCircularityError no) {
            no.printStackTrace();
        }
    }
}
