/*
 * The controls layer of the player screen (the player_controls container of
 * PlaybackManagerFragment): the button row (PlayerButtonsFragment) and the seek bar
 * (SeekBarFragment). PlaybackManagerFragment fades the container in and out; this fragment puts the
 * button row up when it asks for the controls ("show_controls", "show_controls_quick") and hides
 * the rows when the controls go away. The rows pass between themselves with "show_seek_bar" and
 * "seek_bar_prev". When the player starts a live stream ("search_schedule" with the start, ms) it
 * looks up the programme on the channel at that time and hands it to the rows ("schedule").
 * Down below the seek bar ("will_seek_bar_next") goes to the row of sources: the seek bar and the
 * player close ("seek_bar_next") and the sources dialog opens on "show_scroll_down".
 */
package ag.a24h._leanback.playback.controls;

import ag.a24h.R;
import ag.a24h._leanback.playback.dialog.PlaySourcesDialog;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.Message;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PlayerControlsFragment extends Base24hFragment {
    private final static String TAG = PlayerControlsFragment.class.getSimpleName();

    protected PlayerButtonsFragment buttons;
    protected PlaySourcesDialog sources;
    protected ScheduleContent schedule;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_player_controls, container, false);
        init();
        buttons = (PlayerButtonsFragment) getChildFragmentManager().findFragmentById(R.id.player_buttons);
        return mMainView;
    }

    @Override
    protected void onEvent(String event, long id, Intent intent) {
        super.onEvent(event, id, intent);
        switch (event) {
            case "show_controls":
            case "show_controls_quick":
                Log.i(TAG, event);
                if (buttons != null && buttons.getMainView() != null)
                    buttons.showButtons(0);
                break;
            case "search_schedule":
                schedule = null;
                searchSchedule(id);
                break;
            case "hide_controls":
            case "hide_all_controls":
                action("hide_buttons", 0);
                break;
            case "will_seek_bar_next":
                action("seek_bar_next", id);
                break;
            case "schedule":
                schedule = (ScheduleContent) intent.getSerializableExtra("obj");
                break;
            case "show_scroll_down":
                if (sources != null && sources.isShowing()) break;
                // On live the list is of the programme on air: its content, loaded by the schedule's content id.
                if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live && schedule != null && schedule.content != null)
                    Content.one(schedule.content.getStringId(), new Content.LoaderOne() {
                        @Override
                        public void onLoad(Content content) {
                            showSources(content);
                        }

                        @Override
                        public void onError(int code, Message message) {
                            Log.i(TAG, "show_scroll_down: " + code);
                        }
                    });
                else
                    showSources(Content.getCurrent());
                break;
        }
    }

    protected void showSources(Content content) {
        sources = new PlaySourcesDialog(eventsHandler);
        sources.setCurrentContent(content);
        sources.setCurrentScheduleContent(PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live ? schedule : null);
        sources.show(true);
    }

    protected void searchSchedule(long startMs) {
        ChannelList channel = ChannelList.getCurrent();
        if (channel == null || PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.live) return;
        channel.currentSchedule(startMs / 1000, new ScheduleContent.LoaderOne() {
            @Override
            public void onLoad(ScheduleContent schedule) {
                Log.i(TAG, "search_schedule: " + startMs + " " + (schedule == null ? "none" : schedule.getId()));
                if (schedule != null && ChannelList.isCurrent(channel))
                    action("schedule", schedule.getId(), schedule);
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "search_schedule: " + code);
            }
        });
    }
}
