/*
 * Holds a static full-screen flag; every set logs it and calls ScreenServer.update(), even when
 * the value is unchanged.
 */
package ag.a24h._leanback.playback.utils;

import ag.a24h._leanback.system.ScreenServer;

import android.util.Log;

public class ScreenState {

    private static final String TAG = ScreenState.class.getSimpleName();
    private static boolean fullScreen;

    public static boolean isFullScreen() {
        return fullScreen;
    }

    public static void setFullScreen(boolean fullScreen) {
        ScreenState.fullScreen = fullScreen;
        Log.i(TAG, "ScreenState fullScreen: " + fullScreen);
        ScreenServer.update();
    }
}
