/*
 * Where the current playback was started from. PlaybackErrorManager reads it when the user closes
 * an error dialog, to go back there: the EPG, the controls, the play list, or (home) the back chain.
 */
package ag.a24h._leanback.playback.utils;

import android.util.Log;

public enum PlayStartStatus {
    home,
    epg,
    controls,
    playlist;

    private final static String TAG = PlayStartStatus.class.getSimpleName();

    private static PlayStartStatus currentStatus = home;

    public static void setStatus(PlayStartStatus status) {
        Log.i(TAG, "setStatus: " + status);
        currentStatus = status == null ? home : status;
    }

    public static PlayStartStatus getCurrentStatus() {
        return currentStatus;
    }
}
