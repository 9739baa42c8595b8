/*
 * Installs a process-wide handler for uncaught exceptions. It records the throwable to Firebase,
 * forwards it to the default handler that was set before, then reports it through YandexWrapper
 * and posts a crash metric on the current activity's UI thread. Errors thrown inside the handler
 * itself are printed and swallowed.
 */
package ag.system;

import ag.common.tools.WinTools;
import ag.common.wrapper.FirebaseWrapper;
import ag.counters.Metrics;
import ag.counters.YandexWrapper;

import android.app.Activity;
import android.util.Log;

public class TryMe implements Thread.UncaughtExceptionHandler {
    /**
     * Captured when the instance is created, inside init just before replacement, so it is the
     * handler that was in place then; calling init twice chains to the earlier TryMe.
     */
    final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            Log.d("TryMe", "Something wrong happened!");

            FirebaseWrapper.recordException(ex);

            // re-throw critical exception further to the os (important)
            if (oldHandler != null)
                oldHandler.uncaughtException(thread, ex);
            // These steps run only if the previous handler returns, and may not run at all if that
            // handler ends the process.
            YandexWrapper.report(ex);
            Activity activity = WinTools.CurrentActivity();
            if(activity!=null) {
                // Metrics.event runs on the UI thread and may run later or never if the process
                // ends first.
                activity.runOnUiThread(() -> Metrics.event("crash", 0));
            }
            ex.printStackTrace();
        }
        catch (OutOfMemoryError | AssertionError | IncompatibleClassChangeError e){
            e.printStackTrace();
        }
    }
    static public void init(){
        try {
            Thread.setDefaultUncaughtExceptionHandler(new TryMe());
        }
        catch (NoSuchFieldError ex) {
            ex.printStackTrace();
        }
    }
}
