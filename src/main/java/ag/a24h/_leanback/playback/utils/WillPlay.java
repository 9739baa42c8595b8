/*
 * A start of playback is pending: set by whoever asks for a stream (EPG row, deep link, pack shots,
 * channel start) before the answer arrives, so the play_stream that follows is played even while
 * the player is still in the preview size, and cleared when the start ends without playback.
 */
package ag.a24h._leanback.playback.utils;

import android.util.Log;

public class WillPlay {
    private final static String TAG = WillPlay.class.getSimpleName();

    private static boolean willPlay = false;

    public static void set(boolean value) {
        Log.i(TAG, "set: " + value);
        willPlay = value;
    }

    public static boolean is() {
        return willPlay;
    }
}
