/*
 * Tells whether a key code is one of the fourteen system keys listed in keys, by a linear pass
 * over the array.
 */
package ag.common.system;

import android.view.KeyEvent;

/**
 * Keys that belong to the system (volume, power, home...): the player leaves them to the
 * default handling.
 */
public class SysKey {
    private final static String TAG = SysKey.class.getSimpleName();

    /**
     * Matched by exact key code; a code added here is reported by isSysKey with no other change.
     */
    private final static int[] keys = new int[]{
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_MUTE,
            KeyEvent.KEYCODE_MUTE,
            KeyEvent.KEYCODE_POWER,
            KeyEvent.KEYCODE_TV_POWER,
            KeyEvent.KEYCODE_SLEEP,
            KeyEvent.KEYCODE_WAKEUP,
            KeyEvent.KEYCODE_HOME,
            KeyEvent.KEYCODE_APP_SWITCH,
            KeyEvent.KEYCODE_ASSIST,
            KeyEvent.KEYCODE_VOICE_ASSIST,
            KeyEvent.KEYCODE_TV_INPUT,
            KeyEvent.KEYCODE_SETTINGS
    };

    /**
     * Any code not in the array, including unknown ones, returns false.
     */
    public static boolean isSysKey(int keyCode) {
        for (int code : keys) if (code == keyCode) return true;
        return false;
    }
}
