/*
 * Shows one schedule programme (title, air time, age rating, description, 16:9 cover) and handles
 * the keys while the pane holds focus. Programmes arrive through onEvent, which calls show().
 * show() stores the programme in scheduleContent even when nothing can be drawn, and focus(), the
 * OK key and returnSchedule() all read that field. The pane starts hidden and becomes visible only
 * once a programme is shown. With showInfo false it stays gone and never takes focus.
 */
package ag.a24h._leanback.playback.epg;

import ag.a24h.R;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * Right pane of the EPG dialog: the programme under the cursor of the schedule list
 * ("schedule_view"). Right on the list ("select_info") gives it the keys: OK plays the programme,
 * left or back returns to the list ("return_schedule").
 */
public class EpgScheduleInfoFragment extends Base24hFragment {
    private static final String TAG = EpgScheduleInfoFragment.class.getSimpleName();

    /**
     * Whether the programme information (and the info button of the controls, which opens the
     * card of the item) is offered.
     */
    public static boolean showInfo = true;

    protected ScheduleContent scheduleContent;
    protected TextView titleView, timeView, ageView, descriptionView;
    protected ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_epg_schedule_info, container, false);
        init();
        titleView = mMainView.findViewById(R.id.title);
        timeView = mMainView.findViewById(R.id.time);
        ageView = mMainView.findViewById(R.id.age);
        descriptionView = mMainView.findViewById(R.id.description);
        imageView = mMainView.findViewById(R.id.image);
        // INVISIBLE keeps the pane's space in the layout until the first programme; GONE removes
        // that space when the information is switched off.
        mMainView.setVisibility(showInfo ? View.INVISIBLE : View.GONE);
        return mMainView;
    }

    protected void show(ScheduleContent sc) {
        // Stored before the checks, so focus() and the OK key act on the latest programme even
        // before the view exists. Null clears it, and focus() then refuses.
        scheduleContent = sc;
        if (mMainView == null || !showInfo) return;
        if (sc == null) {
            mMainView.setVisibility(View.INVISIBLE);
            return;
        }
        mMainView.setVisibility(View.VISIBLE);
        titleView.setText(sc.name());
        // Blank for timestamp 0. Otherwise it reads "day, start – end": the day from the timestamp
        // times 1000, and both clock times (the end from etm()) shifted by TimeFunc.gmt() before
        // the scaling.
        String time = sc.timestamp == 0 ? "" :
                TimeFunc.dayFormatHumanEPG().format(sc.timestamp * 1000L) + ", "
                        + TimeFunc.dataShort().format((sc.timestamp - TimeFunc.gmt()) * 1000L)
                        + " – " + TimeFunc.dataShort().format((sc.etm() - TimeFunc.gmt()) * 1000L);
        timeView.setText(time);
        // A missing content counts as age 0, and 0 or less shows no age label.
        int age = sc.content == null ? 0 : sc.content.age;
        ageView.setText(age > 0 ? getString(R.string.h_info_age, age) : "");
        String description = "";
        // The episode description wins over the content's short description; with neither, the
        // field is emptied so no older text stays.
        if (sc.contentEpisode != null && sc.contentEpisode.description != null)
            description = sc.contentEpisode.description;
        else if (sc.content != null && sc.content.shortDescription != null)
            description = sc.content.shortDescription;
        descriptionView.setText(description);

        String image = sc.content != null && sc.content.cover != null ? sc.content.cover.cover16x9 : null;
        // Needs a non-empty cover and an attached activity. The URL asks for 400 by 225 units
        // scaled to the screen.
        if (image != null && !image.isEmpty() && getActivity() != null) {
            imageView.setVisibility(View.VISIBLE);
            // Glide refuses a load for a fragment that is detached or whose activity is being
            // destroyed; the error is only printed and the texts stay.
            try {
                Glide.with(this).load(image + String.format("?w=%d&h=%d&resize=true",
                        GlobalVar.scaleVal(400), GlobalVar.scaleVal(225))).into(imageView);
            } catch (IllegalArgumentException | IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            // Without a cover the image is cleared and collapsed so the last programme's picture
            // does not remain.
            imageView.setImageDrawable(null);
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean focus() {
        // Refuses when there is no view, no programme or the information is off, so focus stays
        // where it was.
        if (mMainView == null || scheduleContent == null || !showInfo) return false;
        // The root layout is made focusable first, because requestFocus returns false for a view
        // that cannot take focus.
        mMainView.setFocusable(true);
        return mMainView.requestFocus();
    }

    protected void returnSchedule() {
        // Sends the programme back with the event; without one, only id 0 is sent.
        if (scheduleContent != null)
            action("return_schedule", scheduleContent.getId(), scheduleContent);
        else
            action("return_schedule", 0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down is handled; key-up returns false, so each press acts once.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        // OK is consumed even with no programme, so it never reaches other handlers.
        if (GlobalVar.isEnter(event)) {
            if (scheduleContent != null) {
                Metrics.event("click_schedule", scheduleContent.getId());
                action("schedule_play", scheduleContent.getId(), scheduleContent);
            }
            return true;
        }
        if (GlobalVar.isBack(event) || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            returnSchedule();
            return true;
        }
        // The pane has nothing else to move to.
        return event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN;
    }

    @Override
    protected void onEvent(String action, long id, Intent intent) {
        super.onEvent(action, id, intent);
        switch (action) {
            case "schedule_view":
                // A null extra hides the pane and clears the stored programme.
                show((ScheduleContent) intent.getSerializableExtra("obj"));
                break;
            case "select_info":
                ScheduleContent sc = (ScheduleContent) intent.getSerializableExtra("obj");
                // A missing object keeps the programme shown before.
                if (sc != null) show(sc);
                Log.i(TAG, "select_info: " + id);
                // The page is logged only when focus really moved here and that page is not
                // already current, so repeated select_info events do not log it twice.
                if (focus() && !"play_epg_info".equals(Metrics.getCurrentPage()))
                    Metrics.page("play_epg_info", id);
                break;
            case "clear_channel":
            case "show_category":
            case "select_category":
                // Leaving the channel or category hides the pane and forgets the programme, so OK
                // and focus() do nothing until a new one is shown.
                show(null);
                break;
        }
    }
}
