/*
 * Initialises the Firebase services at start-up and keeps their handles in static fields that the
 * getters and stat read. initFireBase must run first, because the analytics and remote-config
 * fields stay null until it assigns them. Performance collection is switched by the remote-config
 * flag perf_disable, first from the bundled defaults and then from fetched values, each inside an
 * asynchronous listener. Set-up failures are printed and swallowed so start-up continues, and the
 * device serial is attached to crash reports on a separate thread.
 */
package ag.counters;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.api.Device;
import ag.common.tools.WinTools;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class FireBaseWrapper {

    private final static String TAG = FireBaseWrapper.class.getSimpleName();
    public static FirebaseRemoteConfig mFireBaseRemoteConfig;

    public static FirebaseRemoteConfig getFireBaseRemoteConfig(){
        return mFireBaseRemoteConfig;
    }

    public static FirebaseAnalytics mFireBaseAnalytics;

    public static FirebaseAnalytics getFireBaseAnalytics(){
        return mFireBaseAnalytics;
    }

    /**
     * Created lazily by getFirebaseCrashlytics and then cached, so initFireBase and its background
     * thread use the same instance.
     */
    private static FirebaseCrashlytics firebaseCrashlytics;

    public static FirebaseCrashlytics getFirebaseCrashlytics(){
        if (firebaseCrashlytics == null)
            firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        return firebaseCrashlytics;
    }

    /**
     * FirebaseApp is initialised before the getInstance calls that need a default app; if any step
     * throws, every later step in the try block is skipped, including the remote-config setup.
     */
    public static void initFireBase(){
        try {
            FirebaseApp.initializeApp(WinTools.getContext());
            getFirebaseCrashlytics().setCrashlyticsCollectionEnabled(true);
            mFireBaseAnalytics = FirebaseAnalytics.getInstance(WinTools.getContext());
            Login2Activity.bFirstStart = true;
            Log.i(TAG, new Gson().toJson(FirebasePerformance.getInstance().getAttributes()));
            FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true);
            mFireBaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // Once the bundled defaults are applied, perf_disable set to true turns performance
            // collection off; if applying them fails, the current value is only logged.
            mFireBaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
                    .addOnCompleteListener((Task<Void> task) -> {
                        try {
                            if (task.isSuccessful()){
                                boolean updated = mFireBaseRemoteConfig.getBoolean("perf_disable");
                                Log.i(TAG, "perf_disable: " + updated);
                                FirebasePerformance.getInstance().setPerformanceCollectionEnabled(!updated);
                            }
                            else
                                Log.i(TAG, "perf_disable: An error occurred while setting default parameters" + mFireBaseRemoteConfig.getBoolean("perf_disable"));
                        }
                        catch (IllegalStateException e){
                            e.printStackTrace();
                        }
                    });

            // fetch(3600) accepts cached values up to an hour old. A failed fetch rethrows its
            // exception, so activate is skipped and the listener below sees a failed task; a
            // failure that carries no exception still activates.
            mFireBaseRemoteConfig.fetch(3600).continueWithTask(task -> {
                if (task.isSuccessful()) {
                    Log.i(TAG, ">perf_disable: !fetch");
                } else {
                    Exception e = task.getException();
                    if (e != null) {
                        throw e;
                    }
                }
                return mFireBaseRemoteConfig.activate();
            }).addOnCompleteListener((Task<Boolean> task) -> {
                if (task.isSuccessful()) {
                    boolean updated = mFireBaseRemoteConfig.getBoolean("perf_disable");
                    Log.i(TAG, "perf_disable: " + updated);
                    FirebasePerformance.getInstance().setPerformanceCollectionEnabled(!updated);
                } else {
                    Log.i(TAG, ">perf_disable: Handle errors");
                }
            });
            // These lines run right after the asynchronous requests are started, so they log
            // whatever values are available at that moment, not the fetched ones.
            Map<String, FirebaseRemoteConfigValue> s = mFireBaseRemoteConfig.getAll();
            for (Map.Entry<String, FirebaseRemoteConfigValue> entry : s.entrySet()) {
                Log.i(TAG, "FirebaseRemoteConfig Key: " + entry.getKey() + " Value: " + entry.getValue().asString());
            }
            // The 600-second minimum applies to fetches that pass no interval of their own, such
            // as fetchAndActivate below; fetch(3600) above is unaffected.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(600)
                    .build();
            mFireBaseRemoteConfig.setConfigSettingsAsync(configSettings);
            Log.i(TAG, "fpr_session_max_duration_min: " + mFireBaseRemoteConfig.getValue("fpr_session_max_duration_min").asString());
            mFireBaseRemoteConfig.activate();
            // The result is true only when newly fetched values replaced the active ones.
            mFireBaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener( task -> {
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                            Log.d(TAG, "Config params updated: " + updated);
                            Log.i(TAG, "OnCompleteListener fpr_session_max_duration_min: " + mFireBaseRemoteConfig.getValue("fpr_session_max_duration_min").asString());
                        }
                    });
        }
        catch (NullPointerException | NoClassDefFoundError | NoSuchFieldError | NoSuchMethodError | ClassCircularityError | RejectedExecutionException | IllegalStateException | ArrayIndexOutOfBoundsException | VerifyError e){
            // All three catch blocks treat errors the same way: they are printed and swallowed, so
            // a broken or missing Firebase library does not stop the caller.
            e.printStackTrace();
        }
        catch (LinkageError | ClassCastException e) {
            e.printStackTrace();
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Runs whether or not set-up succeeded; runtime errors while reading the device id or
        // setting the key are only printed.
        new Thread(() -> {
            try {
                String uniqueID = Device.getUniqueID();
                getFirebaseCrashlytics().setCustomKey("device_serial", uniqueID);
                Log.i(TAG,"FirebaseCrashlytics:" + uniqueID);
            }
            catch (RuntimeException e){
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Sends a select_content event; e.g. stat(12, "news") logs item id "12" with item name "news".
     * Called before initFireBase, it hits a null analytics handle, and that exception is printed
     * rather than thrown.
     */
    public static void stat(long subcategory, String queryValue){
        try {
            Bundle param = new Bundle();
            param.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(subcategory));
            param.putString(FirebaseAnalytics.Param.ITEM_NAME, queryValue);
            mFireBaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, param);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
