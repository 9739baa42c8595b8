package ag.a24h;

import ag.a24h._leanback.common.CommonV3Activity;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Common;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * The player screen (ActivityManager.playActivity): a full-screen PlaybackManagerFragment with
 * nothing behind it. It starts what the intent asks for:
 * - "PLAYBACK_CHANNEL": the channel "channel_id" from "timestamp" (s, 0 = live);
 * - "PLAYBACK" with "schedule" (a programme id): that programme on its channel (schedules/<id>);
 * - extra "video" (MultiActivity / SingleActivity): its episode "episode_id", else its own content;
 * - "CATALOG" and anything else: the playing channel, else the start channel of the profile.
 * Leaving the player ("hide_playback") closes the screen with RESULT_OK.
 */
public class PlayActivity extends CommonV3Activity {
    private static final String TAG = PlayActivity.class.getSimpleName();

    protected PlaybackManagerFragment playbackManagerFragment;
    private boolean started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        Metrics.pageIndex("play");
        ScreenState.setFullScreen(true);
        playbackManagerFragment = new PlaybackManagerFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.play_container, playbackManagerFragment, PlaybackManagerFragment.class.getName())
                .commitAllowingStateLoss();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The start waits until the player fragment has its view and is resumed.
        new Handler().postDelayed(this::start, 200);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        started = false;
        new Handler().postDelayed(this::start, 100);
    }

    protected void start() {
        if (started || isFinish()) return;
        started = true;
        Intent intent = getIntent();
        String action = intent == null ? null : intent.getAction();
        long channelId = intent == null ? 0 : intent.getLongExtra("channel_id", 0);
        long timestamp = intent == null ? 0 : intent.getLongExtra("timestamp", 0);
        String schedule = intent == null ? null : intent.getStringExtra("schedule");
        Log.i(TAG, "start: " + action + " channel: " + channelId + " timestamp: " + timestamp + " schedule: " + schedule);
        if (intent != null && intent.getSerializableExtra("video") instanceof Video) {
            playVideo((Video) intent.getSerializableExtra("video"), intent.getLongExtra("episode_id", 0));
            return;
        }
        if ("PLAYBACK".equals(action) && schedule != null) {
            playSchedule(schedule);
            return;
        }
        if (channelId == 0 && !"PLAYBACK_CHANNEL".equals(action)) {
            ChannelList current = ChannelList.getCurrent() != null ? ChannelList.getCurrent() : Profiles.getChannel();
            channelId = current == null ? 0 : current.getId();
        }
        playChannel(channelId, timestamp);
    }

    /**
     * The programme (schedules/<id>) on its channel: from its start, or live while it is on air.
     */
    protected void playSchedule(String id) {
        DataSource.call(new String[]{"schedules", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Schedule schedule;
                try {
                    schedule = new Gson().fromJson(body, Schedule.class);
                } catch (JsonSyntaxException e) {
                    schedule = null;
                }
                if (schedule == null) {
                    close();
                    return;
                }
                playChannel(schedule.channel_id, schedule.etm() > System.currentTimeMillis() / 1000 ? 0 : schedule.timestamp);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
                close();
            }
        }, null);
    }

    protected void playChannel(final long id, final long timestamp) {
        if (ChannelList.get(id) != null) {
            playChannel(ChannelList.get(id), timestamp);
            return;
        }
        // The channel list is not there yet (the screen was opened from outside).
        ChannelList.load(new ChannelList.Loader() {
            @Override
            public void onLoad(ChannelList[] channels) {
                ChannelList channel = id == 0 ? Profiles.getChannel() : ChannelList.get(id);
                if (channel == null && channels != null && channels.length > 0) channel = channels[0];
                if (channel == null) {
                    close();
                    return;
                }
                playChannel(channel, timestamp);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
                close();
            }
        });
    }

    /**
     * Starts the channel through the player screen's own path (age, access and ad checks);
     * timestamp (s) goes in as the channel's resume point.
     */
    protected void playChannel(ChannelList channel, long timestamp) {
        Log.i(TAG, "playChannel: " + channel.getId() + " at " + timestamp);
        PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
        ScreenState.setFullScreen(true);
        WillPlay.set(true);
        channel.setIsLoad(false);
        channel.resume = timestamp * 1000L;
        // The remote's keys go to the player screen.
        playbackManagerFragment.focus(0);
        action("play_channel", channel.getId(), channel);
        if ("show_epg_main".equals(getIntent().getAction()))
            new Handler().postDelayed(() -> action("show_epg_main", 2), 200);
    }

    /**
     * A video of the older catalogue plays as its content, through the content's metadata.
     */
    protected void playVideo(Video video, long episodeId) {
        String id = episodeId != 0 ? String.valueOf(episodeId) : video.content;
        Log.i(TAG, "playVideo: " + video.id + " content " + id);
        Content.one(id, new Content.LoaderOne() {
            @Override
            public void onLoad(Content content) {
                content.metadata(new Content.Metadata.Loader() {
                    @Override
                    public void onLoad(Content.Metadata metadata) {
                        if (metadata.streamUsing != null) metadata.streamUsing.content = content;
                        playbackManagerFragment.focus(0);
                        metadata.startPlayBack(content.getHistorySecond(), type -> {
                            if (type != StartType.ok) close();
                        });
                    }

                    @Override
                    public void onError(int code, Message message) {
                        GlobalVar.GlobalVars().error(message, 2);
                        close();
                    }
                });
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
                close();
            }
        });
    }

    protected void close() {
        Log.i(TAG, "close");
        setResult(Activity.RESULT_OK);
        action("stop_play", 0);
        finish();
    }

    @Override
    public void call(String event, long value, JObject obj) {
        super.call(event, value, obj);
        switch (event) {
            // There is no preview here: leaving the player leaves the screen.
            case "hide_playback":
                close();
                break;
            // The screen that opened the player is below it.
            case "start_main":
            case "showMain":
            case "exit":
                close();
                break;
        }
    }

    /**
     * OK goes to the focused frame too (the player, the seek bar, the channel-number entry take
     * it themselves); a frame that leaves it lets the focused view click.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (GlobalVar.isEnter(event) && !getIsBlocked()) {
            Common frame = getFocusedFrame();
            if (frame != null && frame.dispatchKeyEvent(event)) return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        close();
    }
}
