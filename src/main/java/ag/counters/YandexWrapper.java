/*
 * Wraps the YandexMetrica library behind a static on/off flag. initYandex checks a boolean
 * resource, sets useYandex and calls init. init activates the library with the API key and a
 * session timeout and reports a start event. user, Resume, Pause and report return at once while
 * the flag is false. Both init and initYandex clear the flag when they catch an error, so a failed
 * setup disables every later call.
 */
package ag.counters;

import ag.a24h.R;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.metrica.profile.Attribute;
import com.yandex.metrica.profile.UserProfile;

public class YandexWrapper {
    private static final String TAG = "YandexWrapper";
    /**
     * Kept after init so Resume and Pause can fetch the reporter for the same key.
     */
    private static String API_key;
    /**
     * Public and mutable; the guarded methods read it through getUseYandex.
     */
    public static boolean useYandex=false;

    /**
     * Setting up the library here does not enable useYandex; a failed setup clears it. Without
     * initYandex, the other methods stay no-ops.
     */
    public static void init(String key, Application context) {
        try {
            API_key=key;
            Log.i(TAG,"Yandex:"+ YandexMetrica.getLibraryVersion());
            Log.i(TAG,"Yandex Yandex_API_KEY set: " + (API_key != null));
            // The session timeout comes from resources. Errors from the library are printed and
            // turn the counter off.
            YandexMetricaConfig configuration = YandexMetricaConfig.newConfigBuilder(API_key).withSessionTimeout(
                    WinTools.getContext().getResources().getInteger(R.integer.Yandex_timeout)).build();
            YandexMetrica.activate(WinTools.getContext(), configuration);
            // Activation uses the WinTools context, but automatic activity tracking registers on
            // the Application passed in.
            YandexMetrica.enableActivityAutoTracking(context);
            Log.i(TAG,"Yandex LibraryApiLevel:"+ YandexMetrica.getLibraryApiLevel());
            YandexMetrica.reportEvent("application start");

        } catch (RuntimeException | NoClassDefFoundError | NoSuchMethodError e) {
            e.printStackTrace();
            useYandex = false;
        }
    }

    public static void user(String name, boolean guest, String deviceID) {
        if(!getUseYandex()) return;
        try {
            // The profile carries a device string and a guest flag, and name becomes the profile
            // ID; a missing library method only prints a trace.
            UserProfile profile = UserProfile.newBuilder()
                    .apply(Attribute.customString("device").withValue(deviceID))
                    .apply(Attribute.customBoolean("guest").withValue(guest))
                    .build();

            YandexMetrica.setUserProfileID(name);
            YandexMetrica.reportUserProfile(profile);
            Log.i(TAG,"reportUserProfile");
        } catch (NoSuchMethodError e) { e.printStackTrace();
        }
    }

    public static void Resume(Activity activity) {
        if(!getUseYandex()) return;
        if(activity==null) return;
        // Both the default session and the keyed reporter's session are resumed; Pause mirrors
        // this, and a null activity is skipped.
        YandexMetrica.resumeSession(activity);
        YandexMetrica.getReporter(activity,API_key).resumeSession();
        Log.i(TAG,"Resume");
    }

    public static void Pause(Activity activity) {
        if( !getUseYandex()) return;
        if (activity==null) return;
        YandexMetrica.pauseSession(activity);
        YandexMetrica.getReporter(activity,API_key).pauseSession();
        Log.i(TAG,"Pause");
    }

    public static void report(Throwable e) {
        if( !getUseYandex()) return;
        // Only the throwable's message is sent, under the event name "Global".
        YandexMetrica.reportEvent("Global",e.getMessage());
    }

    public static void initYandex (Application application){
        try{
            Log.i(TAG,"Init counter yandex");
            // The resource flag alone decides whether the counter is enabled at all; when it is
            // false, useYandex keeps its current value.
            if(WinTools.getContext().getResources().getBoolean(R.bool.using_yandex)){
                // Set before init. init resets the flag to false when its own setup fails, and
                // failures that escape it reset the flag here.
                useYandex  = true;
                init(WinTools.getContext().getString(R.string.Yandex_API_KEY), application);
            }
        }catch (RuntimeException | NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError e){
            e.printStackTrace();
            useYandex =  false;
            Log.i(TAG,"Yandex RuntimeException");
        }
    }

    public static boolean getUseYandex(){
        return useYandex;
    }
}
