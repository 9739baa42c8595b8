/*
 * Keeps the application context and a weak reference to the activity in front, and shows one alert
 * or exit dialog at a time over that activity. Lifecycle callbacks, registered the first time an
 * Application context arrives, update the front activity. The first activity passed to setActivity
 * also seeds the context when none is stored yet. alert, exitConfirm and exitApp each dismiss
 * whatever dialog alertDialog holds before going on, so a new dialog replaces the old one.
 */
package ag.common.tools;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.common.EventsHandler;
import ag.counters.Metrics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/**
 * Holds the application context and the activity in front, and shows the app-wide alert and exit
 * dialogs.
 */
public class WinTools {
    private final static String TAG = WinTools.class.getSimpleName();

    /** Unfocused icons: grey. */
    public static float[] colorMatrix = {
            0.33f, 0.33f, 0.33f, 0, 0,
            0.33f, 0.33f, 0.33f, 0, 0,
            0.33f, 0.33f, 0.33f, 0, 0,
            0, 0, 0, 0.8f, 0
    };

    /** Focused icons: dark on the light focus background. */
    public static float[] colorMatrixFocus2 = {
            0, 0, 0, 0, 34,
            0, 0, 0, 0, 34,
            0, 0, 0, 0, 34,
            0, 0, 0, 1, 0
    };

    /** The settings "exit" item logs out only when this is set. */
    public static boolean allowExit = true;

    /**
     * Holds the application context when the given context has one, so storing it does not keep an
     * activity alive.
     */
    private static Context context;
    /**
     * Weak, so a finished activity can be collected; it starts empty, so CurrentActivity returns
     * null until an activity is set.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private static AlertDialog alertDialog;
    private static boolean blockKeys = false;
    /**
     * Ensures the callbacks are registered only once, though setContext runs on every activity
     * until a context is stored.
     */
    private static boolean callbacksRegistered = false;

    public static void setContext(Context ctx) {
        if (ctx == null) return;
        // Falls back to the given context itself when getApplicationContext returns null.
        Context appContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        context = appContext;
        // Only an Application can register lifecycle callbacks; for any other context the flag
        // stays false, so a later call can still register them.
        if (appContext instanceof Application && !callbacksRegistered) {
            callbacksRegistered = true;
            ((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // Both created and resumed update the front activity, so returning to an
                    // earlier activity makes it current again.
                    setActivity(activity);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    setActivity(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Clears only when the destroyed activity is the one held, so a background
                    // activity that is destroyed after a newer one resumed leaves the newer one in
                    // place.
                    if (currentActivity.get() == activity) currentActivity = new WeakReference<>(null);
                }
            });
        }
    }

    /**
     * The application context, or the activity in front before the application was set.
     */
    public static Context getContext() {
        // Order: the stored context, then the application singleton, then the front activity; all
        // three may be null early in startup.
        if (context == null) {
            if (a24hApplication.getSelf() != null) return a24hApplication.getSelf();
            return CurrentActivity();
        }
        return context;
    }

    public static String getString(int resId) {
        Context ctx = getContext();
        // Returns an empty string rather than failing when no context exists yet.
        return ctx == null ? "" : ctx.getString(resId);
    }

    public static void setActivity(Activity activity) {
        if (activity == null) return;
        currentActivity = new WeakReference<>(activity);
        // The first activity seen seeds the context through setContext, which also registers the
        // callbacks.
        if (context == null) setContext(activity);
    }

    public static Activity CurrentActivity() {
        return currentActivity.get();
    }

    /**
     * The activity in front when it hosts the event frames.
     */
    public static EventsHandler getActivity() {
        Activity activity = CurrentActivity();
        if (activity instanceof EventsHandler) return (EventsHandler) activity;
        return null;
    }

    // <editor-fold desc="keys">

    /**
     * While set, the host activity drops the remote keys (used during list reloads).
     */
    public static void blockKeyEvents(boolean block) {
        blockKeys = block;
    }

    public static boolean isBlockKeyEvents() {
        return blockKeys;
    }

    // </editor-fold>

    // <editor-fold desc="dialogs">

    public static AlertDialog getAlertDialog() {
        return alertDialog;
    }

    /**
     * Shows a blocking alert with one button; the listener runs on that button. Only one alert
     * exists at a time: a new one replaces the old.
     */
    public static void alert(String title, String message, DialogInterface.OnClickListener listener) {
        Activity activity = CurrentActivity();
        // With no usable activity the alert is only logged, and the listener never runs.
        if (activity == null || activity.isFinishing()) {
            Log.i(TAG, "alert without activity: " + title + " " + message);
            return;
        }
        hideAlert();
        try {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.dialog_ok), listener)
                    .create();
            dialog.setOnDismissListener(d -> {
                // Identity check: if an old dialog's dismissal fires after a newer one was stored,
                // the newer reference survives.
                if (alertDialog == d) alertDialog = null;
            });
            alertDialog = dialog;
            dialog.show();
        } catch (WindowManager.BadTokenException | IllegalStateException e) {
            // A dialog that failed to show, for example because the activity window is gone, must
            // not stay in the slot.
            alertDialog = null;
            Log.i(TAG, "alert: " + e.getMessage(), e);
        }
    }

    /**
     * Dismisses the alert; true when one was showing.
     */
    public static boolean hideAlert() {
        AlertDialog dialog = alertDialog;
        // The slot is cleared before dismissing, so the dismiss listener finds nothing left to
        // clear. A held dialog that is not showing yields false.
        alertDialog = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Asks whether to leave the application; "exit" closes it.
     */
    public static void exitConfirm() {
        Activity activity = CurrentActivity();
        // With no activity to ask, the app exits at once instead of asking.
        if (activity == null || activity.isFinishing()) {
            exitApp();
            return;
        }
        Metrics.pageIndex("exit_confirm");
        hideAlert();
        try {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(getString(R.string.b_exit_confirm_title))
                    .setMessage(getString(R.string.b_exit_confirm_message))
                    .setPositiveButton(getString(R.string.b_exit_confirm_yes), (d, which) -> {
                        Metrics.event("exit", 0);
                        // exitApp also calls hideAlert, which dismisses this dialog.
                        exitApp();
                    })
                    .setNegativeButton(getString(R.string.b_exit_confirm_no), (d, which) -> {
                        Metrics.back("exit_confirm");
                        d.dismiss();
                    })
                    .create();
            dialog.setOnDismissListener(d -> {
                if (alertDialog == d) alertDialog = null;
            });
            alertDialog = dialog;
            dialog.show();
        } catch (WindowManager.BadTokenException | IllegalStateException e) {
            alertDialog = null;
            Log.i(TAG, "exitConfirm: " + e.getMessage(), e);
        }
    }

    /**
     * Closes every activity of the task and tells the application.
     */
    public static void exitApp() {
        Log.i(TAG, "exitApp");
        hideAlert();
        Activity activity = CurrentActivity();
        if (activity != null) {
            try {
                // finishAffinity closes every activity of the task. If it throws
                // IllegalStateException, only the current activity is finished.
                activity.finishAffinity();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                activity.finish();
            }
        }
        // The application is told to exit even when no activity was found.
        a24hApplication app = GlobalVar.GlobalVars().app();
        if (app != null) app.onExitApp();
    }

    // </editor-fold>
}
