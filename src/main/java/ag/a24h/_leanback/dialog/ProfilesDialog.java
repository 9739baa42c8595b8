/*
 * Runs profile switching in a full-screen dialog that hosts the ProfilesFragment at R.id.profiles.
 * onCreate marks "profile_switch" as the metrics page and sets the fragment's profile key and
 * password dialog key before asking it to load. show fades the container in after 100 ms. dismiss
 * fades it out, signals show_back at once, then removes the fragment and closes after 300 ms. A
 * "startApplication" event reloads the profile data and dismisses the dialog when loading
 * finishes.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.activities.system.ProfilesFragment;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class ProfilesDialog extends EventDialog {
    private final static String TAG = "SettingsDialog";
    protected ProfilesFragment profileFragment;
    protected FrameLayout frameLayout;

    public ProfilesDialog(EventsHandler context) {
        super(context);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_profilis);
        Metrics.pageIndex("profile_switch");
        Log.i(TAG, "create");
        Window dialog = getWindow();
        if (dialog != null) {
            dialog.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.setWindowAnimations(R.style.EpgDialogTheme2);
        }
        frameLayout = findViewById(R.id.profiles_view);
        profileFragment = (ProfilesFragment) ((EventsActivity) getActivity().getActivity()).getSupportFragmentManager().findFragmentById(R.id.profiles);

        if (profileFragment != null) {
            profileFragment.setProfileKey("profile_switch");
            profileFragment.loadMain();
            profileFragment.setPasswordDialog("profile_switch_password_dialog");
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "dispatchKeyEvent: " + event.getKeyCode());
            res = profileFragment.dispatchKeyEvent(event);
        }
        // Key-down events go to the fragment first and reach the dialog only if the fragment did
        // not consume them. All other key actions go straight to the dialog.
        return res || super.dispatchKeyEvent(event);
    }

    @Override
    public void dismiss() {
        final FragmentManager fragmentManager = ((FragmentActivity) getActivity()).getSupportFragmentManager();

        if (frameLayout != null)
            frameLayout.animate().alpha(0f).setDuration(300).start();

        // Sent before the delay, so listeners react while the fade-out is still running.
        action("show_back", 0);
        new Handler().postDelayed(() -> {
            if (profileFragment != null)
                fragmentManager.beginTransaction().remove(profileFragment).commitAllowingStateLoss();
            super.dismiss();
        }, 300);
    }

    protected void startApplication() {
        // User data is renewed before the profile load task starts, so the loader runs for the
        // newly switched profile.
        Users.renew();
        GlobalDataLoader.getInstance().start(DataLoader.TaskType.profile, new DataLoader.Loader() {
            @Override
            public void onLoad() {
                // The reload signal fires after 500 ms, later than the 300 ms fragment removal
                // that dismiss below schedules.
                new Handler().postDelayed(() -> {
                    action("reload_data", 0);
                }, 500);
                action("hide_main_loader", 0, null);
                dismiss();
            }

            @Override
            public void onInfo(String message) {
                // Info text is wrapped as a Message error before being shown, while load errors
                // are passed on as received.
                GlobalVar.GlobalVars().info(new Message(new Message.Error(message)), 2);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
    }

    @Override
    protected void onEvent(String event, long dummy, Intent data) {
        super.onEvent(event, dummy, data);
        switch (event) {
            // "start" cancels without reloading, while "startApplication" reloads data and
            // dismisses only once loading succeeds.
            case "start":
                cancel();
                break;
            case "startApplication":
                startApplication();
                break;
        }
    }

    @Override
    public void show() {
        super.show();
        new Handler().postDelayed(() -> {
            if (frameLayout == null)
                frameLayout = findViewById(R.id.profiles_view);
            if (frameLayout != null) {
                // The container starts fully transparent and fades in over 500 ms, 100 ms after
                // the window is shown.
                frameLayout.setAlpha(0f);
                frameLayout.animate()
                        .alpha(1f)
                        .setDuration(500)
                        .start();
                Log.i(TAG, "Start");
            } else
                Log.i(TAG, "Empty");
        }, 100);
    }
}
