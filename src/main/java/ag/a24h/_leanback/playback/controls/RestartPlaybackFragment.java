/*
 * "Play from the beginning" prompt (layout fragment_restart_playback, text "begin"). It comes up
 * for a few seconds when a live channel starts in the middle of a programme that is in the
 * archive, and when an item resumes from a saved position. While it shows, PlaybackManagerFragment
 * hands it every key: OK restarts from the beginning, back closes it, any other key closes it.
 */
package ag.a24h._leanback.playback.controls;

import ag.a24h.R;
import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class RestartPlaybackFragment extends Base24hFragment {
    private final static String TAG = RestartPlaybackFragment.class.getSimpleName();

    /**
     * How long (ms) the prompt waits.
     */
    protected final static long showTime = 7000;
    /**
     * A live programme must have run this long (s) for the prompt to make sense.
     */
    protected final static long minElapsed = 60;

    protected TextView begin;
    private boolean active = false;
    /**
     * The started stream resumes a saved position (vod).
     */
    private boolean resumed = false;
    private final Handler handler = new Handler();
    private final Runnable hide = () -> show(false);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_restart_playback, container, false);
        init();
        begin = mMainView.findViewById(R.id.begin);
        mMainView.setVisibility(View.GONE);
        return mMainView;
    }

    public boolean isActive() {
        return active;
    }

    protected void show(boolean show) {
        handler.removeCallbacks(hide);
        active = show && mMainView != null;
        if (mMainView == null) return;
        if (show) {
            mMainView.setAlpha(0f);
            mMainView.setVisibility(View.VISIBLE);
            mMainView.animate().alpha(1f).setDuration(200).start();
            handler.postDelayed(hide, showTime);
        } else {
            mMainView.animate().cancel();
            mMainView.setVisibility(View.GONE);
        }
    }

    /**
     * The live programme that can be restarted, or null.
     */
    protected ScheduleContent liveSchedule() {
        ChannelList channel = ChannelList.getCurrent();
        ScheduleContent sc = ScheduleContent.getScheduleContentCurrent();
        if (channel == null || sc == null || !ChannelList.playbackLive || channel.archivedDays == 0) return null;
        long now = System.currentTimeMillis() / 1000;
        if (sc.timestamp > now - minElapsed || sc.etm() < now) return null;
        if (channel.NotAvailable(sc.timestamp)) return null;
        return sc;
    }

    protected void offer() {
        if (!ScreenState.isFullScreen()) return;
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case live:
                if (liveSchedule() != null) {
                    begin.setText(R.string.h_restart_live);
                    show(true);
                }
                break;
            case vod:
                if (resumed) {
                    begin.setText(R.string.h_restart_vod);
                    show(true);
                }
                break;
            default:
        }
        resumed = false;
    }

    protected void restart() {
        Log.i(TAG, "restart: " + PlaybackObjectType.getPlaybackObjectType());
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case live:
                ScheduleContent sc = liveSchedule();
                ChannelList channel = ChannelList.getCurrent();
                if (sc != null && PlaybackManager.getPlaybackManager() != null) {
                    // The start goes through the age and access checks like any channel start;
                    // resume (ms) is the start of the programme.
                    channel.resume = sc.timestamp * 1000L;
                    PlaybackManager.getPlaybackManager().playbackChannel(sc.timestamp, channel,
                            () -> channel.resume = 0, () -> channel.resume = 0);
                }
                break;
            case vod:
                GlobalVar.GlobalVars().action("seek_play", 0);
                break;
            default:
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!active) return false;
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        show(false);
        if (GlobalVar.isEnter(event)) {
            restart();
            return true;
        }
        // Back only closes the prompt; other keys close it and go on as usual.
        return GlobalVar.isBack(event);
    }

    @Override
    protected void onEvent(String action, long id, Intent intent) {
        super.onEvent(action, id, intent);
        switch (action) {
            case "play_stream":
                Stream stream = (Stream) intent.getSerializableExtra("obj");
                resumed = stream != null && stream.startPosition > 0;
                if (active) show(false);
                break;
            case "start_play":
                offer();
                break;
            case "stop_play":
            case "hide_playback":
            case "show_epg":
            case "show_controls":
                if (active) show(false);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(hide);
        super.onDestroyView();
    }
}
