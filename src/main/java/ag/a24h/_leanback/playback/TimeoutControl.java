/*
 * The watching timeout ("Таймер выключения" in the settings, pref "timeout" in hours, 0 = never).
 * The player feeds update() with every progress report; any key press calls clearTimeout(). When
 * no key has been pressed for the set time, a question asks whether the user is still watching;
 * without an answer within a minute playback stops and the player is left.
 */
package ag.a24h._leanback.playback;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h.api.models.settings.TimeOut;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class TimeoutControl {
    private final static String TAG = TimeoutControl.class.getSimpleName();

    /**
     * How long the question waits for an answer.
     */
    protected final static long answerTime = 60 * 1000;

    /**
     * Time (ms) of the last user activity, shared by every instance.
     */
    private static long lastActive = System.currentTimeMillis();
    private static BaseDialog dialog;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Runnable stop = TimeoutControl::stopPlayback;

    public TimeoutControl() {
        lastActive = System.currentTimeMillis();
    }

    /**
     * Restarts the idle time; a question still on screen is closed as answered.
     */
    public static void clearTimeout() {
        lastActive = System.currentTimeMillis();
        if (dialog != null) {
            handler.removeCallbacks(stop);
            BaseDialog d = dialog;
            dialog = null;
            if (d.isShowing()) d.dismiss();
        }
    }

    /**
     * Idle time (ms) after which the question comes; 0 when the timer is off.
     */
    protected long getTimeout() {
        int hours = TimeOut.current();
        return hours <= 0 ? 0 : hours * 60L * 60L * 1000L;
    }

    public void update() {
        long timeout = getTimeout();
        if (timeout == 0 || dialog != null) return;
        if (System.currentTimeMillis() - lastActive < timeout) return;
        Log.i(TAG, "timeout: " + timeout);
        ask();
    }

    protected void ask() {
        if (WinTools.getActivity() == null) return;
        dialog = BaseDialog.confirm(WinTools.getString(R.string.h_timeout_title),
                WinTools.getString(R.string.h_timeout_message),
                WinTools.getString(R.string.h_timeout_continue),
                WinTools.getString(R.string.h_timeout_stop),
                new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        clearTimeout();
                    }

                    @Override
                    public void onCancel() {
                        // Closed by clearTimeout (the field is already cleared): nothing to stop.
                        if (dialog == null) return;
                        handler.removeCallbacks(stop);
                        stopPlayback();
                    }
                });
        if (dialog == null) return;
        dialog.show();
        handler.removeCallbacks(stop);
        handler.postDelayed(stop, answerTime);
    }

    private static void stopPlayback() {
        Log.i(TAG, "stopPlayback");
        BaseDialog d = dialog;
        dialog = null;
        if (d != null && d.isShowing()) d.dismiss();
        lastActive = System.currentTimeMillis();
        GlobalVar.GlobalVars().action("player_pause", 0);
        GlobalVar.GlobalVars().action("stop_play", 0);
        GlobalVar.GlobalVars().action("hide_playback_call", 0);
    }
}
