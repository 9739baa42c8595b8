/*
 * Settings dialog that hosts a settings fragment and keeps, in static fields, whether it is open
 * and which instance was last created. show marks it open, turns parental access off and records a
 * page metric. 100 ms later it slides the container in and hands a start id to the fragment so
 * focus is restored there. An exit_settings event cancels the dialog. dismiss slides the container
 * out, then after 300 ms removes the fragment from the host and closes the window, while
 * dismissQuick does both at once with no animation.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.Settings3Fragment;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class SettingsDialog  extends EventDialog {
    private static final String TAG = SettingsDialog.class.getSimpleName();
    /**
     * Shared by all instances: show sets it and both dismiss paths clear it, so other code can ask
     * whether settings are on screen.
     */
    protected static boolean isShow = false;
    public static boolean IsShow() {
        return isShow;
    }

    public static void setIsShow(boolean isShow) {
        SettingsDialog.isShow = isShow;
    }

    /**
     * The last instance whose onCreate ran; it is never cleared here, so it can still point to a
     * closed dialog.
     */
    private static SettingsDialog self;

    public static SettingsDialog getSelf() {
        return self;
    }

    protected Base24hFragment settings3Fragment;
    protected FrameLayout frameLayout;
    public SettingsDialog(final EventsHandler activity) {
        super(activity);

    }

    /**
     * Zero means no start item, and any other value is passed to the fragment in show, so
     * setStartId must be called before show.
     */
    private long startId = 0;
    public void setStartId(final long startId) {
        this.startId = startId;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_settings);

        self = this;
        initWindow();

        frameLayout = (FrameLayout) findViewById(R.id.settings_container);

        // The fragment is found through the host activity's fragment manager, which requires the
        // host to be an EventsActivity.
        settings3Fragment = (Base24hFragment) ((EventsActivity) getActivity().getActivity()).getSupportFragmentManager()
                .findFragmentById(R.id.settings_view);

    }
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode() + " controls: " + getCurrentFocus());
        return super.dispatchKeyEvent(event);
    }


    public void show() {
        super.show();
        isShow = true;
        // Parental access is reset to false each time settings open.
        ParentalSettings.setAccess(false);

        Metrics.pageIndex("settings");

        // The animation and focus work run 100 ms later, and only when onCreate found the
        // container.
        if(frameLayout != null) new Handler().postDelayed(() -> {
            if(frameLayout == null)
                frameLayout = (FrameLayout) findViewById(R.id.settings_container);
            if(null != frameLayout){
                // The container starts 100 scaled units to the right and transparent, then slides
                // to 0 and fades in over 400 ms.
                frameLayout.setTranslationX(GlobalVar.scaleVal(100));
                frameLayout.setAlpha(0f);
                frameLayout.animate().translationX(0).alpha(1).setDuration(400).start();
                Log.i(TAG, "Start");
            }
            else {
                Log.i(TAG, "Empty");
            }

                // Only a Settings3Fragment takes the start id, and restoreFocus then moves focus
                // to that item.
                if(startId != 0 && settings3Fragment != null)
                    if (settings3Fragment instanceof Settings3Fragment) {
                        ((Settings3Fragment) settings3Fragment).setStartId(startId);
                        ((Settings3Fragment) settings3Fragment).restoreFocus();
                    }

        },100);
    }

    @Override
    protected void onEvent(String event, long param, Intent intent) {
        super.onEvent(event, param, intent);

        switch (event) {
            // cancel on a Dialog goes on to dismiss, so the fragment is removed with the slide-out
            // animation.
            case "exit_settings":
                cancel();
                break;
            // show_back is accepted and ignored.
            case "show_back":
                break;
        }
    }

    public void dismissQuick() {
        isShow = false;
        // Removes the fragment and closes the window at once, with no slide-out.
        final FragmentManager fm = ((FragmentActivity) getActivity()).getSupportFragmentManager();
        final Settings3Fragment fragment = (Settings3Fragment) fm.findFragmentById(R.id.settings_view);
        if(null != fragment) {
            fm.beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss();
        }
        super.dismiss();
    }

    @Override
    public void dismiss() {
        isShow = false;
        final FragmentManager fm = ((FragmentActivity) getActivity()).getSupportFragmentManager();
        // The fragment is looked up before the delay, so the delayed removal acts on the one shown
        // now.
        final Settings3Fragment fragment = (Settings3Fragment) fm.findFragmentById(R.id.settings_view);
        // Reverses the show animation over 300 ms: the container slides right by 100 scaled units
        // and fades out.
        if(frameLayout != null) frameLayout.animate()
                .translationX(GlobalVar.scaleVal(100))
                .alpha(0f)
                .setDuration(300)
                .start();

        // The removal and the real dismiss both wait 300 ms, so the slide-out is seen before the
        // window closes.
        new Handler().postDelayed(() -> {
            if(null != fragment) {
                fm.beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();
            }
            super.dismiss();

        }, 300);
    }
}
