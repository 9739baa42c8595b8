package ag.a24h._leanback.system;

import ag.a24h._leanback.playback.utils.ScreenState;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.util.Log;
import android.view.WindowManager;

/**
 * Keeps the screen on while something plays: on() when playback starts, off() when it stops,
 * update() when the full-screen state changes.
 */
public class ScreenServer {
    private final static String TAG = ScreenServer.class.getSimpleName();

    private static boolean playing = false;

    public static void on() {
        playing = true;
        update();
    }

    public static void off() {
        playing = false;
        update();
    }

    public static boolean isPlaying() {
        return playing;
    }

    /**
     * Applies the keep-screen-on flag to the current activity.
     */
    public static void update() {
        Activity activity = WinTools.CurrentActivity();
        Log.i(TAG, "update playing: " + playing + " full: " + ScreenState.isFullScreen());
        if (activity == null || activity.getWindow() == null) return;
        activity.runOnUiThread(() -> {
            if (playing)
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }
}
