/*
 * Age mark over the video ("18+"): shown for a few seconds when a programme or an item starts and
 * each time the controls come up ("show_channel_age"). It only shows; keys pass through.
 */
package ag.a24h._leanback.playback.controls;

import ag.a24h.R;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AgeFragment extends Base24hFragment {
    private final static String TAG = AgeFragment.class.getSimpleName();

    /**
     * How long (ms) the mark stays.
     */
    protected final static long showTime = 5000;

    protected TextView ageView;
    /**
     * Only used to delay the hide runnable; it is bound to the thread that creates the fragment.
     */
    private final Handler handler = new Handler();
    /**
     * A single runnable instance, so that removeCallbacks in show() and onDestroyView can cancel a
     * pending hide.
     */
    private final Runnable hide = () -> show(false);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_channel_age, container, false);
        init();
        ageView = mMainView.findViewById(R.id.age);
        return mMainView;
    }

    /**
     * Age of what plays now: the programme for live (else the channel), the item otherwise.
     */
    protected int currentAge() {
        // On live, a programme age above 0 wins, otherwise the channel's age: a programme marked
        // 16 on a channel marked 18 shows 16, and a programme marked 0 on the same channel shows
        // 18.
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
            ScheduleContent sc = ScheduleContent.getScheduleContentCurrent();
            if (sc != null && sc.content != null && sc.content.age > 0) return sc.content.age;
            ChannelList channel = ChannelList.getCurrent();
            return channel == null ? 0 : channel.age;
        }
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.vod) {
            Content content = Content.getCurrent();
            if (content == null) return 0;
            // An item with age 0 takes its parent's age when it has a parent; any non-zero own age
            // is kept.
            if (content.age == 0 && content.getParent() != null) return content.getParent().age;
            return content.age;
        }
        return 0;
    }

    protected void show(boolean show) {
        if (ageView == null) return;
        // A pending hide is cancelled first, so a repeated show restarts the full 5 s period
        // instead of ending at the earlier deadline.
        handler.removeCallbacks(hide);
        int age = currentAge();
        // The mark appears only for a positive age in full screen; every other call, including
        // show(true) with age 0, hides it.
        if (show && age > 0 && ScreenState.isFullScreen()) {
            ageView.setText(getString(R.string.h_age_format, age));
            ageView.setAlpha(0f);
            ageView.setVisibility(View.VISIBLE);
            ageView.animate().alpha(1f).setDuration(200).start();
            handler.postDelayed(hide, showTime);
        } else {
            ageView.animate().cancel();
            ageView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The mark never takes keys.
        return false;
    }

    @Override
    protected void onEvent(String action, long id, Intent intent) {
        super.onEvent(action, id, intent);
        switch (action) {
            case "show_channel_age":
            case "start_play":
                Log.i(TAG, action + ": " + currentAge());
                // start_play always asks to show the mark; show_channel_age asks only when id is
                // non-zero, and with id 0 it hides the mark.
                show(id != 0 || "start_play".equals(action));
                break;
            case "current_schedule":
                // A programme change while the mark is visible re-reads the age and restarts the
                // timer; a hidden mark stays hidden.
                if (ageView != null && ageView.getVisibility() == View.VISIBLE) show(true);
                break;
            case "stop_play":
            case "hide_playback":
            case "show_epg":
                show(false);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Drops the pending hide so it cannot run after the view is gone.
        handler.removeCallbacks(hide);
        super.onDestroyView();
    }
}
