/*
 * Settings pane with a single login button that opens the authorization dialog and acts on how
 * that dialog closed. A cancel puts focus back on the button. A completed login either logs the
 * application out (when testAuth is set) or continues through enter. Key handling keeps focus on
 * the button: up and down are swallowed, while left and back send "return_settings". enter runs
 * the parental-control check and sends "restore_exit" for a new login. For an existing login, it
 * reloads the user behind a loader, then calls startNew, which clears the current profile and
 * replaces this activity with the profile activity.
 */
package ag.a24h._leanback.activities.fragments.settings;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsSecondFragment;
import ag.a24h._leanback.dialog.AuthDialog;
import ag.a24h._leanback.dialog.SettingsDialog;
import ag.a24h.a24hApplication;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class SettingsEnterFragment extends SettingsSecondFragment {
    protected final static String TAG = "SettingsEnterFragment";
    protected Button enter;
    /**
     * When true, a successful authorization exits settings and logs out after 100 ms instead of
     * calling enter.
     */
    public static boolean testAuth=false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean right() {
        return false;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_enter, container, false);
        init();
        enter = mMainView.findViewById(R.id.enter_button);
        enter.setOnClickListener(view -> {
            login();
        });
        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "KeyCode: " + event.getKeyCode());
            // Back marks the event handled, so super is not called for it. The switch below does
            // not match back.
            if (GlobalVar.isBack(event)) {
                action("return_settings", 0);
                res = true;
            }
            // Up and down return at once, so focus cannot move off the button. Left returns
            // without reaching super.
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
     * Retries every 10 ms while requestFocus returns false. Because n < 100 is tested first, there
     * are at most 100 requests, about one second, before it gives up.
     */
    protected void focus(int n) {
        if (n < 100 && !enter.requestFocus())
            new Handler().postDelayed(() -> focus(n + 1), 10);
    }

    @Override
    protected void onEvent(String event, long data, Intent second) {
        super.onEvent(event, data, second);
        switch (event) {
            case "focus_second":
                Log.i(TAG, event);
                Metrics.pageIndex("settings_enter");
                focus(0);
                break;
            case "select_second":
                // Only data equal to 1 focuses the button here, with a single attempt and no
                // retry.
                if (data == 1) enter.requestFocus();
                break;
        }
    }

    protected void login() {
        Log.i(TAG, "Start:Login");
        // The click metric is recorded only while the metrics page is "settings_enter", which the
        // "focus_second" case sets.
        if(Metrics.getCurrentPage().equals("settings_enter"))
            Metrics.event("click_settings_login");
        final AuthDialog auth = AuthDialog.getAuthDialog(WinTools.getActivity());
        // If no dialog is returned, login does nothing.
        if (auth != null) {
            auth.setPhoneTitle(WinTools.getString(R.string.settings_settings_auth_phone));
            auth.setPrefixPage("settings");
            auth.setOnDismissListener(dialog -> {
                Log.i(TAG, "isCancel: " + auth.isCancel());
                // A cancelled dialog puts focus back on the button and records a back metric. Any
                // other dismissal counts as a completed login.
                if (auth.isCancel()) {
                    enter.requestFocus();
                    Metrics.back("settings_enter");
                } else {
                    if(testAuth){
                        action("exit_settings", 0);
                        new Handler().postDelayed(() -> {
                            if (a24hApplication.getSelf() != null)
                                a24hApplication.getSelf().applicationLogout();
                        }, 100);
                    }else
                        enter("settings", auth.isNew());
                }
            });
            auth.show();
        }
    }

    protected void startNew() {
        // The current profile is cleared before the profile activity starts, and this activity is
        // finished afterwards. With no attached activity nothing happens.
        Profiles.current = null;
        if (getActivity() != null) {
            startActivity(new Intent(getContext(), ActivityManager.profileActivity));
            getActivity().finish();
        }
    }

    protected void enter(String prefix, boolean newLogin) {
        // The settings dialog is marked hidden before either branch runs.
        SettingsDialog.setIsShow(false);
        if (newLogin) {
            // Both parental-control callbacks do the same thing, so the check's outcome does not
            // change the result, which is a back metric and "restore_exit" with 7.
            ParentControl.checkState(prefix, () -> {
                        Metrics.back("settings_enter");
                        action("restore_exit", 7);
                    },
                    () -> {
                        Metrics.back("settings_enter");
                        action("restore_exit", 7);
                    });

            return;
        }

        // The loader is shown before the user request, and both onLoad and onError hide it. On
        // success, startNew runs from either parental-control callback.
        action("show_main_loader", 0);
        Metrics.initState();
        Users.self(new Users.UserLoad() {
            @Override
            public void onLoad(Users item) {
                ParentControl.checkState(prefix, () -> startNew(),
                        () -> startNew());
                action("hide_main_loader", 0);
            }

            @Override
            public void onError(int code, Message message) {
                Metrics.back("settings_enter");
                GlobalVar.GlobalVars().error(message, 2);
                action("hide_main_loader", 0);
            }
        });
    }
}
