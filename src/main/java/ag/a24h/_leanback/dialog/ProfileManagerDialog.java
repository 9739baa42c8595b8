/*
 * Shows the profile settings fragment in a full-screen dialog that slides and fades in and out.
 * onCreate finds the ProfileFragment at R.id.profiles_view and prepares it with initDialog. show
 * first removes any ProfileFragment at R.id.settings_view, shows the window, opens the fragment
 * and animates the container in after 100 ms. dismiss animates the container out, and only after
 * 300 ms removes the fragment and closes the window. startTime is stamped at both ends so that
 * dispatchKeyEvent can drop early key presses.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.settings.ProfileFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;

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

public class ProfileManagerDialog extends EventDialog {
    protected long startTime = 0;
    protected ProfileFragment profileFragment;
    protected FrameLayout frameLayout;
    private final static String TAG = ProfileManagerDialog.class.getSimpleName();
    /**
     * Set in show and cleared 50 ms after the delayed super.dismiss runs, so it stays true through
     * the whole closing animation.
     */
    public static boolean isShow = false;

    public ProfileManagerDialog(EventsHandler context) {
        super(context);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_profile_manager);
        Window dialog = getWindow();
        if (dialog != null) {
            dialog.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.setWindowAnimations(R.style.EpgDialogTheme2);
        }
        Log.i(TAG, "create");
        frameLayout = findViewById(R.id.settings_container);
        profileFragment = (ProfileFragment) ((EventsActivity) getActivity().getActivity())
                .getSupportFragmentManager()
                .findFragmentById(R.id.profiles_view);
        if (profileFragment != null)
            profileFragment.initDialog();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Swallow key presses during the first half second after the open/close animation starts
        if (event.getAction() == KeyEvent.ACTION_DOWN && System.currentTimeMillis() - startTime < 500)
            return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void show() {
        FragmentManager fragmentManager = ((EventsActivity) getActivity().getActivity()).getSupportFragmentManager();
        profileFragment = (ProfileFragment) fragmentManager.findFragmentById(R.id.settings_view);
        if (profileFragment != null)
            fragmentManager.beginTransaction().remove(profileFragment).commit();

        super.show();
        // The open animation and isShow depend on onCreate having found the container; otherwise
        // the window shows without them.
        if (frameLayout != null) {
            isShow = true;
            frameLayout.setTranslationX(GlobalVar.scaleVal(0));
            if (profileFragment != null)
                profileFragment.open();
            new Handler().postDelayed(() -> {
                if (frameLayout == null)
                    frameLayout = findViewById(R.id.settings_container);
                if (frameLayout != null) {
                    // The container starts 100 scaled units to the right and fully transparent,
                    // then slides to 0 and fades in over 400 ms.
                    frameLayout.setTranslationX(GlobalVar.scaleVal(100));
                    frameLayout.setAlpha(0f);
                    frameLayout.animate()
                            .translationX(0)
                            .alpha(1f)
                            .setDuration(400)
                            .start();
                    Log.i(TAG, "Start");
                } else
                    Log.i(TAG, "Empty");
                // Stamped after the animation starts, so the key block covers roughly the first
                // 500 ms of the 400 ms slide-in plus a margin.
                startTime = System.currentTimeMillis();
            }, 100);
        }
    }

    @Override
    protected void onEvent(String event, long dummy, Intent data) {
        super.onEvent(event, dummy, data);
        switch (event) {
            case "return_settings":
            case "exit_settings":
                cancel();
                break;
        }
    }

    @Override
    public void dismiss() {
        startTime = System.currentTimeMillis();
        FragmentManager fragmentManager = ((FragmentActivity) getActivity()).getSupportFragmentManager();
        ProfileFragment profilesFragment = (ProfileFragment) fragmentManager.findFragmentById(R.id.profiles_view);
        // The 300 ms slide-out matches the delay below, so the fragment is removed and the window
        // closed only once the animation has ended.
        frameLayout.animate()
                .translationX(GlobalVar.scaleVal(100))
                .alpha(0f)
                .setDuration(300)
                .start();
        new Handler().postDelayed(() -> {
            if (profilesFragment != null)
                fragmentManager.beginTransaction().remove(profilesFragment).commitAllowingStateLoss();
            super.dismiss();
            new Handler().postDelayed(() -> {
                isShow = false;
            },50);
        }, 300);
    }
}
