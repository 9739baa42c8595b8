package ag.a24h.api;

import android.util.Log;

/**
 * The reduced ("fail-over") mode flag: while it is set the backend answers from its reserve
 * and the app hides what needs the full API and stops retrying loads.
 */
public class FailOver {
    private final static String TAG = FailOver.class.getSimpleName();

    public static boolean isFailOver = false;

    public static void setFailOver(boolean failOver) {
        if (isFailOver != failOver)
            Log.i(TAG, "failOver: " + failOver);
        isFailOver = failOver;
    }
}
