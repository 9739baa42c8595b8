/*
 * Maps remote-control and keyboard key codes to named application actions. press() finds the first
 * table entry for the code and logs it. It records a "press_" metrics event only while the current
 * metrics page is "play", then broadcasts the action name through GlobalVar with argument 0. The
 * boolean result tells the caller whether any action was dispatched.
 */
package ag.a24h._leanback.playback;

import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.util.Log;
import android.view.KeyEvent;

public class KeyManager {

    protected static final String TAG = "KeyManager";

    /**
     * Each key code appears once, so lookup order does not change the result. INFO, TV and MENU
     * all map to the same "show_epg" action.
     */
    private static final keyAction[] kayActions = new keyAction[]{
            new keyAction(KeyEvent.KEYCODE_SEARCH, "search"),
            new keyAction(KeyEvent.KEYCODE_F12, "showSettings"),
            new keyAction(KeyEvent.KEYCODE_MEDIA_STOP, "exit"),
            new keyAction(KeyEvent.KEYCODE_MEDIA_NEXT, "next_schedule"),
            new keyAction(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "prev_schedule"),
            new keyAction(KeyEvent.KEYCODE_MEDIA_PLAY, "resume"),
            new keyAction(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "toggle_play"),
            new keyAction(KeyEvent.KEYCODE_INFO, "show_epg"),
            new keyAction(KeyEvent.KEYCODE_TV, "show_epg"),
            new keyAction(KeyEvent.KEYCODE_MENU, "show_epg"),
    };

    static class keyAction {
        private final int key;
        private final String action;

        keyAction(int key, String action) {
            this.key = key;
            this.action = action;
        }

        boolean isAction(int key) {
            return key == this.key;
        }

        String getAction() {
            return action;
        }

    }

    /**
     * Returns false without side effects beyond logging when no entry matches. A match always
     * dispatches the action, even when no metrics event is sent.
     */
    public static boolean press(int keyCode) {
        Log.i(TAG, "keyCode: " + keyCode);
        for (keyAction a : kayActions) {
            if (a.isAction(keyCode)) {
                Log.i(TAG, "press: " + a.getAction() );

                // Event names are built from the action, for example MEDIA_STOP produces
                // "press_exit" with the key code as its value.
                if("play".equals( Metrics.getCurrentPage() )) {
                    Metrics.event("press_" + a.getAction(), keyCode);
                }

                GlobalVar.GlobalVars().action(a.getAction(), 0);
                return true;
            }
        }
        return false;
    }

}
