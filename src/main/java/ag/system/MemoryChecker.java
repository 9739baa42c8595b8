/*
 * Logs heap usage and forces garbage collection when memory runs low. freeMemory logs usage before
 * and after finalization and GC, then reports a low_memory event to Firebase on every call, and to
 * Metrics only when the last Metrics event was not already low_memory.
 */
package ag.system;

import ag.common.wrapper.FirebaseWrapper;
import ag.counters.Metrics;

import android.util.Log;

public class MemoryChecker {
    private static final String TAG = MemoryChecker.class.getSimpleName();
    private static int low_memory = 0;

    public static void memory(String name) {
        try {
            Runtime info = Runtime.getRuntime();
            // The logged value is bytes in use: total heap minus its free part.
            long freeSize = info.totalMemory() - info.freeMemory();
            Log.i(TAG, "usedMemory(" + name + "):" + freeSize);
        } catch (Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
        }
    }

    public static void freeMemory() {
        try {
            memory("start freeMemory");

            System.runFinalization();
            Runtime.getRuntime().gc();
            System.gc();

            memory("stop freeMemory");

            FirebaseWrapper.logEvent("low_memory");
            // Post-increment, so the first report sends 0, then 1, and so on; the counter rises
            // only when an event is actually sent.
            if( !"low_memory".equals(Metrics.getLastEvent())) Metrics.event("low_memory", low_memory++);

        } catch (Exception | NoSuchMethodError | NoSuchFieldError | NoClassDefFoundError
                |OutOfMemoryError | IllegalAccessError | ClassCircularityError ex) {
            ex.printStackTrace();
        }
    }
}
