/*
 * Settings pane that asks whether to log out of the current account and does so when the button is
 * pressed. The question is filled with the account name, or an empty string when there is no user.
 * Up and down are swallowed and left sends "return_settings". "focus_second" records the page and
 * retries focusing the button. logout records a click metric when on the "settings_exit" page.
 * Only when WinTools.allowExit is set does it send "exit_settings" and, 100 ms later, call
 * applicationLogout.
 */
package ag.a24h._leanback.activities.fragments.settings;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsSecondFragment;
import ag.a24h.a24hApplication;
import ag.a24h.api.Users;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class SettingsExitFragment extends SettingsSecondFragment {
    protected final static String TAG = "SettingsExitFragment";
    protected Button exit;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean right() {
        return false;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_exit2, container, false);
        init();
        ((TextView)mMainView.findViewById(R.id.exit_question)).setText(getString(R.string.exit_question,
                Users.user == null? "":Users.user.accountName()));
        exit = mMainView.findViewById(R.id.exit_button);
        exit.setOnClickListener(view -> logout());
        Log.i(TAG, "Create");
        isFocus =true;
        defFocus=true;

        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Up and down return at once so focus stays on the button. Back and other keys fall
            // through to super.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    action("return_settings", 0);
                    return true;
            }
        }
        if (!res) res = super.dispatchKeyEvent(event);
        return res;
    }


    /**
     * Same bounded retry as the login pane: at most 100 focus requests, 10 ms apart, stopping at
     * the first that succeeds.
     */
    protected void focus(int n) {
        if (n < 100 && !exit.requestFocus())
            new Handler().postDelayed(() -> focus(n + 1), 10);
    }

    @Override
    protected void onEvent(String event, long data, Intent second) {
        super.onEvent(event, data, second);
        switch (event) {
            case "focus_second":
                Metrics.pageIndex("settings_exit");
                Log.i(TAG, event);
                focus(0);
                break;
            case "select_second":
                if (data == 1) exit.requestFocus();
                break;
        }
    }

    private void logout() {
        if(Metrics.getCurrentPage().equals("settings_exit"))
            Metrics.event("click_settings_exit");
        // With allowExit false, a click only records the metric.
        if(WinTools.allowExit) {
            Log.i(TAG, "Start:Logout");
            try {

                action("exit_settings", 0);
                // Logout runs 100 ms after "exit_settings" is sent, and is skipped if the
                // application instance is null at that moment.
                new Handler().postDelayed(() -> {
                    if (a24hApplication.getSelf() != null)
                        a24hApplication.getSelf().applicationLogout();
                }, 100);

            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
