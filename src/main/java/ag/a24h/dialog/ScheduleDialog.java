/*
 * Full-screen dialog that shows a program schedule through a ScheduleFragment held by the host
 * activity's fragment manager. show() fills the title and asks the fragment to select the
 * live-guide program. The fragment then reports back through onEvent: loading ends, loading fails
 * and the dialog closes, or an entry is played. Every dismissal removes the fragment from the
 * activity's manager with commitAllowingStateLoss, so the removal does not throw after the
 * activity has saved its state.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.v5.program.ScheduleFragment;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class ScheduleDialog extends EventDialog {
    private static final String TAG = ScheduleDialog.class.getSimpleName();
    private ScheduleFragment scheduleFragment;
    private Schedule liveGuide;

    public ScheduleDialog(EventsHandler activity, Schedule liveGuide) {
        super(activity, R.style.full_screen_dialog);
        this.liveGuide = liveGuide;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_schedule);

        // The spinner stays visible until a "loadData" or "loadDataError" event arrives.
        findViewById(R.id.pbProductLoading).setVisibility(View.VISIBLE);

        Window window = this.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
            // Applies the ScheduleTheme enter and exit animations to this window.
            windowLayoutParams.windowAnimations = R.style.ScheduleTheme;
        }


        setOnDismissListener(di -> {
            if (scheduleFragment != null) {
                if (activity instanceof EventsActivity) {
                    ((EventsActivity) activity).getSupportFragmentManager().beginTransaction()
                            .remove(scheduleFragment)
                            .commitAllowingStateLoss();
                }
            }

        });

    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The key goes to the dialog's views first; afterwards, a key-down of Back or D-pad up
        // closes the dialog. Checking only ACTION_DOWN keeps one press from acting twice.
        boolean res = super.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (GlobalVar.isBack(event) || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                dismiss();
            }
        }
        return res;
    }

    @Override
    protected void onEvent(String event, long code, Intent bundle) {
        super.onEvent(event, code, bundle);
        switch (event) {

            case "more_schedule_play":
            case "play_schedule":

                // The played entry arrives as the serializable "obj" extra.
                Schedule schedule = (Schedule) bundle.getSerializableExtra("obj");
                // Passed on to playBack; when run, it asks the global handler to show the player
                // and then its controls.
                schedule_play(schedule, () -> {
                    Log.i(TAG, "showPlayerControls");
                    GlobalVar.GlobalVars().action("showPlayer", 0);
                    GlobalVar.GlobalVars().action("showPlayerControls", 0);
                });

                break;

            case "loadData":
                findViewById(R.id.pbProductLoading).setVisibility(View.GONE);
                break;

            case "loadDataError":
                findViewById(R.id.pbProductLoading).setVisibility(View.GONE);
                dismiss();

                break;
        }

    }

    /**
     * Does nothing for a null or unavailable entry, so the dialog stays open. Otherwise it shows
     * the loading indicator, closes the dialog, restores the activity view and starts playback, in
     * that order.
     */
    private void schedule_play(Schedule schedule,  Runnable runnable) {
        if (schedule != null && schedule.isAvailable() ) {
            action("pbLoading", 1);
            dismiss();
            //noinspection ConstantConditions
            ((EventsActivity) activity).restoreView();
            schedule.playBack(runnable);
        }

    }


    private void loadData() {
        ((TextView) findViewById(R.id.title)).setText(liveGuide.program.name);

        // The fragment is looked up through the activity's manager rather than the dialog's, which
        // is why dismissal removes it there.
        scheduleFragment = (ScheduleFragment) ((EventsActivity) activity)
                .getSupportFragmentManager()
                .findFragmentById(R.id.schedule_fragment);

        if (scheduleFragment != null) {
            scheduleFragment.select(liveGuide.program, liveGuide);
        }
    }

    @Override
    public void dismiss() {
        if (scheduleFragment != null) {
            //noinspection ConstantConditions
            ((EventsActivity) activity).getSupportFragmentManager().beginTransaction()
                    .remove(scheduleFragment)
                    .commitAllowingStateLoss();
        }
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
        loadData();
        // The activity view is restored 100 ms after the dialog appears.
        new Handler().postDelayed(
                ((EventsActivity) activity)::restoreView,100);


    }
}
