/*
 * Back-off of the automatic restarts after playback errors. An error is "new" when it comes after
 * the delay of the previous retry has run out; each new error counts one more retry and makes the
 * next delay longer (5 s, 10 s, 20 s, 40 s, then 60 s). Errors inside the delay are repeats of the
 * same failure. Renew starts over, e.g. when the user closed the error dialog.
 */
package ag.a24h._leanback.playback.players.models;

import android.util.Log;

public class PlaybackErrorCounter {
    private final static String TAG = PlaybackErrorCounter.class.getSimpleName();

    private final static long firstDelay = 5 * 1000;
    private final static long maxDelay = 60 * 1000;

    private static int counterCount = 0;
    /**
     * Time (ms) of the last new error; 0 before the first one.
     */
    private static long lastErrorTime = 0;

    public static synchronized boolean isNewError() {
        long now = System.currentTimeMillis();
        if (lastErrorTime == 0 || now - lastErrorTime >= delay(counterCount)) {
            counterCount++;
            lastErrorTime = now;
            Log.i(TAG, "new error: " + counterCount);
            return true;
        }
        return false;
    }

    public static int getCounterCount() {
        return counterCount;
    }

    /**
     * Delay (ms) before the next restart, for the errors counted so far.
     */
    public static long nextStart() {
        return delay(counterCount);
    }

    public static synchronized void Renew() {
        Log.i(TAG, "Renew");
        counterCount = 0;
        lastErrorTime = 0;
    }

    private static long delay(int count) {
        if (count <= 0) return 0;
        long d = firstDelay;
        for (int i = 1; i < count && d < maxDelay; i++) d *= 2;
        return Math.min(d, maxDelay);
    }
}
