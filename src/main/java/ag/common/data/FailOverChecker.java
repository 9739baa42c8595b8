package ag.common.data;

import android.util.Log;

/**
 * Watches the replies of the API: after several network failures in a row the API is taken as
 * unreachable. restore() returns to the normal mode (the counter is cleared). The API base set
 * through HTTPTransport.setApi is left as it is.
 */
public class FailOverChecker {
    private final static String TAG = FailOverChecker.class.getSimpleName();

    /**
     * Network failures in a row (code 0 or 504) after which isDown() is true.
     */
    private static final int FAILURES_DOWN = 3;

    private static int failures = 0;

    static synchronized void onResult(int code) {
        if (code == 0 || code == 504)
            failures++;
        else
            failures = 0;
    }

    public static synchronized boolean isDown() {
        return failures >= FAILURES_DOWN;
    }

    public static synchronized void restore() {
        Log.i(TAG, "restore, failures: " + failures);
        failures = 0;
    }
}
