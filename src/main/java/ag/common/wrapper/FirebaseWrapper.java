/*
 * Sends device properties, the signed-in user, named events and caught exceptions to Firebase
 * Analytics and Crashlytics. initFireBase must run first: it sets the static isInit flag and the
 * shared analytics instance, and every other method returns early while isInit is false. It keeps
 * its own isInit flag rather than the inherited init. Each SDK call is wrapped so that a
 * RuntimeException or LinkageError only prints a stack trace and never reaches the caller.
 */
package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Firebase Analytics and Crashlytics. Without a Firebase configuration (no default app can be
 * made) isInit stays false and every call does nothing.
 */
public class FirebaseWrapper extends Wrapper {
    private final static String TAG = FirebaseWrapper.class.getSimpleName();

    public static boolean isInit = false;

    public static FirebaseAnalytics mFireBaseAnalytics;

    public static FirebaseAnalytics getFireBaseAnalytics() {
        return mFireBaseAnalytics;
    }

    private static FirebaseCrashlytics crashlytics() {
        // Returns null until initFireBase has succeeded, so callers check for null instead of
        // touching the SDK directly.
        return isInit ? FirebaseCrashlytics.getInstance() : null;
    }

    public static void initFireBase() {
        Context context = WinTools.getContext();
        // Without a context nothing changes, and isInit keeps whatever value it already had.
        if (context == null) return;
        try {
            // Reuses a default app that is already set up; otherwise initializeApp returns null
            // when the package has no Firebase options to build one from.
            FirebaseApp app = FirebaseApp.getApps(context).isEmpty() ? FirebaseApp.initializeApp(context) : FirebaseApp.getInstance();
            if (app == null) {
                Log.i(TAG, "initFireBase: no Firebase configuration");
                isInit = false;
                return;
            }
            mFireBaseAnalytics = FirebaseAnalytics.getInstance(context);
            // isInit is set before crash collection is enabled, so if that call throws, the catch
            // resets both the flag and the analytics instance.
            isInit = true;
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            Log.i(TAG, "initFireBase: ok");
        } catch (RuntimeException | LinkageError e) {
            e.printStackTrace();
            isInit = false;
            mFireBaseAnalytics = null;
        }
    }

    /**
     * Device and version properties for analytics and crash reports.
     */
    public static void initProperty() {
        if (!isInit) return;
        try {
            Context context = WinTools.getContext();
            String version = String.valueOf(context.getResources().getInteger(R.integer.ver));
            // The serial goes only to Crashlytics; version goes to both analytics and crash
            // reports.
            String serial = Vendor.getSerials();
            if (mFireBaseAnalytics != null) {
                mFireBaseAnalytics.setUserProperty("app_version", version);
                mFireBaseAnalytics.setUserProperty("vendor", Vendor.getManufactory());
                mFireBaseAnalytics.setUserProperty("model", Vendor.getModel());
            }
            FirebaseCrashlytics c = crashlytics();
            if (c != null) {
                c.setCustomKey("device_serial", serial);
                c.setCustomKey("version", version);
            }
        } catch (RuntimeException | LinkageError e) {
            e.printStackTrace();
        }
    }

    /**
     * The signed-in user for analytics and crash reports.
     */
    public static void initUser() {
        // Does nothing before sign-in, so it has to be called again once Users.user is set.
        if (!isInit || Users.user == null) return;
        try {
            String id = String.valueOf(Users.user.id);
            if (mFireBaseAnalytics != null) {
                mFireBaseAnalytics.setUserId(id);
                mFireBaseAnalytics.setUserProperty("guest", String.valueOf(Users.user.is_guest));
            }
            FirebaseCrashlytics c = crashlytics();
            if (c != null) c.setUserId(id);
        } catch (RuntimeException | LinkageError e) {
            e.printStackTrace();
        }
    }

    public static void logEvent(String event) {
        if (!isInit || mFireBaseAnalytics == null) return;
        try {
            // Logged with an empty parameter bundle; only the event name is reported.
            mFireBaseAnalytics.logEvent(event, new Bundle());
        } catch (RuntimeException | LinkageError e) {
            e.printStackTrace();
        }
    }

    public static void recordException(Throwable throwable) {
        // A null throwable is ignored rather than passed to Crashlytics.
        if (!isInit || throwable == null) return;
        try {
            FirebaseCrashlytics c = crashlytics();
            if (c != null) c.recordException(throwable);
        } catch (RuntimeException | LinkageError e) {
            e.printStackTrace();
        }
    }
}
