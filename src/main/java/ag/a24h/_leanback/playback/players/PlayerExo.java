/*
 * Wraps ExoPlayer in a player fragment. It builds a track selector, a renderers factory and the
 * player, and shows them in a StyledPlayerView. A Stream becomes an HLS, DASH, DRM-protected DASH,
 * UDP-received MPEG-TS or progressive media source, and playback runs through the PlayerBase
 * hooks. As a Player.Listener it turns ExoPlayer callbacks into action events (loader, play state,
 * video size, errors) and seeks to the stream's start position. Each track change rebuilds the
 * audio, video and subtitle lists in PlaybackOptions and applies saved preferences. playInternal
 * only acts once initVideo has built a player, and a fatal error releases the player and runs
 * initVideo again.
 */
package ag.a24h._leanback.playback.players;

import ag.a24h.R;
import ag.a24h._leanback.playback.players.models.PlaybackErrorCounter;
import ag.a24h._leanback.playback.players.models.PlaybackErrorMessage;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Message;
import ag.a24h.api.drm.DRMStream;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.system.BlackOut;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.Track;
import ag.a24h.api.platform.Configuration;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.PlayState;
import ag.common.data.DataObject;
import ag.common.data.HTTPStat;
import ag.common.tools.ExoUtil;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.receive.Receive;
import ag.service.PlaybackOptions;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class PlayerExo extends PlayerBase implements Player.Listener {
    private final static String TAG = "PlayerExo";

    /**
     * Built once in initVideo and shared by every media source created in mediaSource and
     * startBlackOut's sibling path.
     */
    private DataSource.Factory dataSourceFactory;
    /**
     * Null until createPlayer runs, and null again after releasePlayer or a fatal error in
     * onPlayerError; most methods check it before use.
     */
    private ExoPlayer player;
    /**
     * Created in initVideo and passed to the player builder; the audio, video and subtitle
     * selection methods later read its mapped track info and add overrides to its parameters.
     */
    private DefaultTrackSelector trackSelector;
    /**
     * Created once in initVideo if still null; supplies the display names stored in the audio and
     * subtitle Track objects.
     */
    private TrackNameProvider trackNameProvider;
    private StyledPlayerView mVideo;
    /**
     * Recorded by createPlayer; when true the custom load control is skipped and playInternal does
     * not do its initial 200 ms seek.
     */
    protected boolean useDrm = false;

    /**
     * Added to the player position in getCurrentPosition; onTimelineChanged sets it and
     * playInternal resets it to 0 for each new stream.
     */
    private long exoStart = 0;
    /**
     * Read once from the show_log preference in onCreateView; when true every getCurrentPosition
     * call is logged.
     */
    private boolean isLog = false;

    /**
     * Last play-when-ready value reported as a playState event, so onPlaybackStateChanged sends
     * the event only when the flag actually changes.
     */
    private boolean currentPlayWhenReady = false;
    protected Track currentTrackSubtext;
    protected VideoSizeObject currentVideoSize;
    /**
     * Set by playInternal and consumed by the next onTracksChanged, which sends start_play and
     * clears it.
     */
    protected boolean isLoad = false;
    /**
     * Allows only one automatic recovery from the behind-live-window error per playInternal call;
     * playInternal resets it.
     */
    protected boolean fixLiveWindow = false;
    /**
     * While false, audioTrack may store and switch to a track matching the preferred language; set
     * after a manual audio or subtitle choice and cleared by playInternal for each new stream.
     */
    protected boolean playbackAudioSet = false;
    /**
     * True until the first loaded stream sends start_play; controls the hidePreview event and
     * whether the main loader is shown and hidden.
     */
    protected boolean isFirst = true;
    protected DefaultRenderersFactory renderersFactory;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView: " + this.getClass());
        // The view must be found before initVideo, because initVideo returns at once while mVideo
        // is null.
        mMainView = inflater.inflate(R.layout.fragment_player_exo, container, false);
        init();
        mVideo = mMainView.findViewById(R.id.Video);

        // Read before initVideo so position logging is configured before the player can report
        // positions.
        isLog = GlobalVar.GlobalVars().getPrefBoolean("show_log", false);
        initVideo();
        return mMainView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both onDetach and onDestroy release; the second call does nothing because releasePlayer
        // nulls the field.
        releasePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        releasePlayer();
    }

    /**
     * Releases the player and detaches it from the view. AbstractMethodError is caught so a
     * library mismatch does not crash teardown, and the field is nulled even when release throws.
     */
    private void releasePlayer() {
        if (player != null) {
            try {
                Log.i(TAG, "releasePlayer");
                player.release();
            } catch (AbstractMethodError e) {
                e.printStackTrace();
            }
            player = null;
            mVideo.setPlayer(null);
        }
    }

    protected void createPlayer(boolean _drm) {
        // Without a context the builder cannot be made; this returns before useDrm is touched.
        if (getContext() == null) return;

        useDrm = _drm;
        // Only the first call builds a player. A later call with a different flag records it in
        // useDrm but keeps the existing player and the load control it was built with.
        if (player != null) return;
        Log.i(TAG, "createPlayer: " + _drm);

        useDrm = _drm;
        // The renderers factory and track selector from initVideo must already exist, so initVideo
        // creates them before calling here.
        ExoPlayer.Builder playerBulder = new ExoPlayer.Builder(getContext(), renderersFactory)
                .setTrackSelector(trackSelector);
        if (!useDrm) {
            // For non-DRM streams the load control keeps at least 1000 ms and at most 50000 ms
            // buffered, and starts or resumes playback after 1000 ms of buffered media.
            LoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(1000, 50000, 1000, 1000)
                    .build();
            playerBulder.setLoadControl(loadControl);
            Log.i(TAG, "setLoadControl");
        }
        player = playerBulder.build();

        // Attaching the player to the view is what lets video frames render into it.
        mVideo.setPlayer(player);
    }

    @Override
    protected void initVideo() {
        // Both checks are needed: mVideo is set in onCreateView and getContext is null once the
        // fragment is detached.
        if (mVideo == null || getContext() == null) return;

        try {
            Log.i(TAG, "initVideo");
            // The order matters: data source factory, track selector and renderers factory all
            // exist before createPlayer uses them.
            dataSourceFactory = ExoUtil.getDataSourceFactory(getContext());
            DefaultTrackSelector.Parameters trackSelectorParameters = new DefaultTrackSelector.Parameters.Builder(getContext())
                    .build();

            mVideo.setFocusable(false);
            mVideo.setFocusableInTouchMode(false);

            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(getContext(), trackSelectionFactory);
            trackSelector.setParameters(trackSelectorParameters);

            if (getContext() == null) return;

            renderersFactory = new DefaultRenderersFactory(/* context= */ getContext());
            // With PREFER mode, extension decoders bundled with the app are tried ahead of the
            // platform decoders when both can handle a format.
            renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

            // Starts with a non-DRM player; a later DRM stream reuses this same instance, because
            // createPlayer only builds when none exists.
            createPlayer(false);


            mVideo.setUseController(false);
            // Clicks on the video are turned into a ClickVideo action with position -1 instead of
            // being handled by the view's own controller.
            mVideo.setOnClickListener((View v) -> {
                Log.i(TAG, "ClickVideo");
                action("ClickVideo", -1);
            });
            super.initVideo();

            // Registering here means the player rebuilt after an error gets this listener again,
            // because onPlayerError calls initVideo.
            player.addListener(this);

            mVideo.setClickable(false);
            mVideo.setFocusable(false);
            if (trackNameProvider == null)
                trackNameProvider = new DefaultTrackNameProvider(getResources());
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean isPlaying() {
        if (player == null) return false;
        // Reports the play-when-ready flag, so a player that is still buffering with that flag set
        // counts as playing.
        return player.getPlayWhenReady();
    }

    @Override
    public void pauseVideo() {
        super.pauseVideo();
        Log.i(TAG, "pauseVideo");
        // The flag is cleared only when set, so a pause while already paused sends no extra
        // callback.
        if (player != null && player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
            Log.i(TAG, "pauseVideo - set");
        }
    }

    @Override
    public void stopVideo() {
        Log.i(TAG, "stopVideo");
        // Set first so that later onTracksChanged and onPlayerError callbacks return early.
        isStop = true;
        // For ads the base stop runs and the player goes through prepare then stop, which leaves
        // it idle. Other content is only paused and its view hidden, so the loaded media stays in
        // place.
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.ad) {
            if (player != null) {
                super.stopVideo();
                Log.i(TAG, ">stopVideo");
                player.setPlayWhenReady(false);
                player.prepare();
                player.stop();
            }
        } else {
            if (player != null) {
                player.setPlayWhenReady(false);
                showVideo(false);
            }
        }
    }


    protected void showVideo(boolean visble) {
        Log.i(TAG, "showVideo: " + visble);
        // Visibility is changed only on API 26 and later; on older devices the view keeps its
        // current visibility.
        if (Build.VERSION.SDK_INT >= 26) {
            if (mVideo != null)
                mVideo.setVisibility(visble ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Immutable width and height pair, a DataObject so it can travel as the payload of the
     * video_size action.
     */
    public static class VideoSizeObject extends DataObject {
        public final int width;
        public final int height;

        public VideoSizeObject(int width, int height) {
            this.width = width;
            this.height = height;
            Log.i(TAG, "VideoSizeObject w: " + width + " h: " + height);
        }
    }

    @Override
    public void onTimelineChanged(@NonNull Timeline timeline, int reason) {
        if (player != null) {
            int period = player.getCurrentPeriodIndex();
            // When the current period index is past the timeline's period count the offset falls
            // back to 0 and the period is not read.
            if (period >= timeline.getPeriodCount()) {
                exoStart = 0;
                return;
            }

            Timeline.Period periodProp = timeline.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period());
            // getPositionInWindowMs is negative when the period starts before the window. If the
            // period starts 5000 ms earlier, exoStart becomes 5000, so a window position of 1000
            // reads as 6000, the position within the period.
            exoStart = -periodProp.getPositionInWindowMs();
        }
    }

    @Override
    protected long getCurrentPosition() {
        // Returns 0 with no player, otherwise the window position shifted by exoStart.
        long position = (player == null) ? 0 : exoStart + player.getCurrentPosition();
        if (isLog) {
            Log.i(TAG, "position: " + position);
        }
        return position;
    }

    @Override
    protected long getDuration() {
        // ExoPlayer reports C.TIME_UNSET, a negative value, while the duration is unknown.
        return (player == null) ? 0 : player.getDuration();
    }


    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
        Log.i(TAG, "onPlayWhenReadyChanged: " + playWhenReady + " reason: " + reason);
    }

    @Override
    public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);
        // Kept in a field as well as sent, so the last known size is still there after the event.
        currentVideoSize = new VideoSizeObject(videoSize.width, videoSize.height);
        action("video_size", 0, currentVideoSize);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Log.i(TAG, "onPlayerStateChanged:" + playbackState + " startPosition:" + ((Stream.current == null) ? -1 : Stream.current.startPosition) + " position: " + (player != null ? player.getCurrentPosition() : -1));
        // state_ready is sent on every transition into READY, including those that follow each
        // seek.
        if (playbackState == Player.STATE_READY) {
            action("state_ready", 0);
        }

        // seek to the stream's start position until playback has reached it
        if (Stream.current != null && Stream.current.startPosition > 0 && playbackState != Player.STATE_IDLE) {
            // startPosition is in seconds and the comparison is in milliseconds with 500 ms of
            // tolerance. With startPosition 120 it seeks to 120000 whenever the position is at or
            // below 119500, then refreshes the stream after 100 ms. Each seek passes through
            // buffering to ready again, so the check repeats until the target is reached.
            if (Stream.current.startPosition * 1000 - 500 >= getCurrentPosition()) {
                // Clamps a start point beyond the known duration to 5 s before the end: with
                // duration 100000 ms and startPosition 200 it becomes (100000 - 5000) / 1000 = 95
                // s.
                if (duration > 0 && Stream.current.startPosition * 1000 > duration)
                    Stream.current.startPosition = (duration - 5000) / 1000;
                player.seekTo(Stream.current.startPosition * 1000);
                Log.i(TAG, "onPlayerStateChanged player.seekTo:" + Stream.current.startPosition);
                new Handler().postDelayed(() -> {
                    updateStream(true);
                }, 100);
            } else {
                Log.i(TAG, "onPlayerStateChanged:" + playbackState + " playbackState:" + ((Stream.current == null) ? 0 : Stream.current.startPosition) + " position:" + getCurrentPosition() + " seek finish");
                // Clearing the start position ends the seek loop; later state changes no longer
                // seek.
                Stream.current.startPosition = 0;
                Log.i(TAG, "onPlayerStateChanged: clear");

            }
        }

        // The player loader is shown only while buffering and hidden for every other state.
        if (playbackState == Player.STATE_BUFFERING) {
            action("show_player_loader", 1);
        } else {
            action("show_player_loader", 0);
        }

        if (playbackState == Player.STATE_ENDED) {
            // During a blackout the clip loops: the played length is added to startPlayback and
            // the player seeks back to 0. Otherwise playback is marked complete, stopped and
            // paused.
            if (BlackOut.getIsBlackOut()) {
                startPlayback += getCurrentPosition();
                player.seekTo(0);
            } else {
                complete();
                isStop = true;
                player.setPlayWhenReady(false);
            }
            // Returning here skips the playState report for the ended state.
            return;
        }

        // Compared against the stored flag, so PLAYING or PAUSED is sent once per change and not
        // on every state callback.
        if (currentPlayWhenReady != player.getPlayWhenReady()) {
            currentPlayWhenReady = player.getPlayWhenReady();
            if (currentPlayWhenReady) {
                action("playState", PlayState.PLAYING.getText());
            } else {
                action("playState", PlayState.PAUSED.getText());
            }
        }
    }

    @Override
    protected void startBlackOut() {
        super.startBlackOut();
        if (player != null) {
            DataSource.Factory dataSourceFactory = ExoUtil.getDataSourceFactory(getContext());
            // Nothing happens without a configured mattress URL or a player; the clip is played as
            // a progressive source with repeat off and the view shown.
            if (Configuration.getCatchupBlackoutMattressUrl() != null) {
                MediaItem mediaItem = MediaItem.fromUri(Configuration.getCatchupBlackoutMattressUrl());
                ProgressiveMediaSource source = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
                player.setMediaSource(source);
                player.prepare();
                player.setRepeatMode(Player.REPEAT_MODE_OFF);
                showVideo(true);
                player.setPlayWhenReady(true);
                Log.i(TAG, "startBlackOut");
            }
        }
    }

    @Override
    protected void updateTimer() {
        if (player != null) {
            super.updateTimer();
            // The debug text is refreshed only while playing. It holds video, audio and HTTP
            // statistics when the show_playback_info preference is on and the videoInfo view
            // exists, and is hidden otherwise.
            if (isPlaying()) {
                if (GlobalVar.GlobalVars().getPrefBoolean("show_playback_info") && mMainView.findViewById(R.id.videoInfo) != null) {
                    String info = "ExoPlayer2:" + getVideoString() + "\naudio: " + getAudioString() + "\n" + HTTPStat.show();
                    ((TextView) mMainView.findViewById(R.id.videoInfo)).setText(info);
                    if (mMainView.findViewById(R.id.videoInfo).getVisibility() == View.GONE) {
                        mMainView.findViewById(R.id.videoInfo).setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mMainView.findViewById(R.id.videoInfo).getVisibility() != View.GONE) {
                        mMainView.findViewById(R.id.videoInfo).setVisibility(View.GONE);
                    }
                }
            }
        }
    }


    @Override
    protected void seekPlay(long position) {
        if (player != null) {
            // The seek and the play request go to the same player, so seeking always resumes
            // playback.
            player.seekTo(position);
            Log.i(TAG, "onPlayerStateChanged: seekPlay:" + position);
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void resumePlay() {
        Log.i(TAG, "resumePlay:?");
        if (player != null) {
            player.setPlayWhenReady(true);
            Log.i(TAG, "resumePlay:");
        }
    }

    @Override
    protected void onEvent(String name, long position, Intent data) {
        super.onEvent(name, position, data);
        // Besides the base handling these events are only logged; hide_all_controls does nothing
        // here.
        switch (name) {
            case "show_controls_quick":
            case "show_controls":
                Log.i(TAG, "show_controls");
                break;
            case "hide_all_controls":
                break;
        }
    }

    private String getAudioString() {
        // Returns an empty string when no audio format is active; otherwise describes that format.
        Format format = player.getAudioFormat();
        if (format == null) return "";

        return getAudioString(format);
    }

    protected String getVideoString() {
        if (player == null)
            return "";

        String videoString = "";
        Format format = player.getVideoFormat();
        DecoderCounters videoDecoder = player.getVideoDecoderCounters();

        if (format == null || videoDecoder == null)
            return videoString;

        // Joins host, stream type name, MIME type, format id and resolution; the bitrate is added
        // only when known. For example 4500000 bit/s shows as 4500 kBit/s.
        videoString = getPlayHost() + " type: " + Stream.StreamType.current().humanName + " " + format.sampleMimeType + " id: " + format.id + " " + format.width + "x" + format.height;
        if (format.bitrate > 0)
            videoString += " bitrate: " + Math.round(format.bitrate / 1000f) + " kBit/s";

        return videoString;
    }

    @Override
    protected String getPlayHost() {
        String result = "";
        if (streamBase != null) {
            try {
                URL url = new URL(streamBase.url);
                // For stream type id 1 the result is host:port from the URL, where the port is -1
                // when the URL has none. Other types use the first path segment, and a URL that
                // cannot be parsed leaves the result empty.
                if (Stream.StreamType.current().getId() == 1) {
                    result = url.getHost() + ":" + url.getPort();
                } else {
                    Uri uri = Uri.parse(streamBase.url);
                    if (uri.getPathSegments().size() > 0)
                        result = uri.getPathSegments().get(0);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static String getDecoderCountersBufferCountString(DecoderCounters counters) {
        if (counters == null) {
            return "";
        }
        // Syncs counters written on the playback thread before they are read here.
        counters.ensureUpdated();
        return " sib:" + counters.skippedInputBufferCount +
                " sb:" + counters.skippedOutputBufferCount +
                " rb:" + counters.renderedOutputBufferCount +
                " db:" + counters.droppedBufferCount +
                " mcdb:" + counters.maxConsecutiveDroppedBufferCount +
                " dk:" + counters.droppedToKeyframeCount;
    }


    private String getAudioString(Format format) {
        String AudioString = "";
        // The counters come from the player's active audio decoder, not from the given format, so
        // every line built in audioTrack carries the same counters; "no" means there is no audio
        // decoder yet.
        DecoderCounters counters = player.getAudioDecoderCounters();
        if (counters == null) {
            AudioString = "no";
        } else
            AudioString = format.sampleMimeType +
                    " (id:" + format.id +
                    " language:" + format.language +
                    " hz:" + format.sampleRate +
                    " ch:" + format.channelCount +
                    getDecoderCountersBufferCountString(counters) +
                    ")";
        return AudioString;
    }

    @Override
    protected void play_language(Track track) {
        Log.i(TAG, "play_language audioCodec: > lang: " + track.lang + " name: " + track.name + " mimeType: " + track.name + " group: " + track.group_id + " track: " + track.track_id);


        // Starts from the current parameters so video and text settings are kept; the audio
        // renderer is re-enabled first.
        DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();
        parametersBuilder.setRendererDisabled(track.render_index, false);
        // Track ids -2 and -1 both just clear audio overrides, which leaves the choice to the
        // selector's defaults.
        if (track.track_id == -2) {
            parametersBuilder.clearOverridesOfType(C.TRACK_TYPE_AUDIO);
        } else if (track.track_id == -1) {
            parametersBuilder.clearOverridesOfType(C.TRACK_TYPE_AUDIO);
        } else {
            parametersBuilder.clearOverridesOfType(C.TRACK_TYPE_AUDIO);
            // A real track is picked by its group index and track index within the renderer's
            // groups. Without mapped info only the clearing applies.
            DefaultTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(track.render_index);
                parametersBuilder.addOverride(
                        new TrackSelectionOverride(trackGroups.get(track.group_id), track.track_id));
                Log.i(TAG, "audioCodec: > Override: " + track.lang + " name: " + track.name + " mimeType: " + track.getFormat().sampleMimeType + " group: " + track.group_id + " track: " + track.track_id);
            }
        }

        if (player != null) {
            // Parameters go through the player here, while the subtitle and video paths set them
            // on the track selector directly.
            player.setTrackSelectionParameters(parametersBuilder.build());
            Format format = track.getFormat();
            if (track.getFormat() != null){
                Log.i(TAG, "audio  trackSelector.setParameters lang: " + format.language + " sampleMimeType:" + format.sampleMimeType);
            }
        }
        // The flag is set 50 ms later, so code that runs before then still sees the previous
        // value.
        new Handler().postDelayed(() -> {
            playbackAudioSet = true;
        }, 50);

    }

    protected void textTrack(int renderIndex, TrackGroupArray groupsText) {
        for (int i = 0; i < groupsText.length; i++) {
            TrackGroup group = groupsText.get(i);
            for (int j = 0; j < group.length; j++) {
                // The preference is read again for each track; "--" means subtitles off.
                String search_lang = GlobalVar.GlobalVars().getPrefStr("play_subtitle_lang", "--");
                Format format = group.getFormat(j);
                // Formats without a language are skipped entirely and never listed.
                if (format.language != null) {
                    Log.i(TAG, "subtext:" + format.language + " search: " + search_lang);
                    String name = GlobalVar.showValue(trackNameProvider.getTrackName(group.getFormat(j)));
                    // Each track is numbered by the list size plus one, so numbering continues
                    // across groups in the order found.
                    Track track = new Track(
                            PlaybackOptions.getSubtitleTracks().size() + 1, name, renderIndex, i, j,
                            format.language, C.TRACK_TYPE_TEXT, format);
                    PlaybackOptions.getSubtitleTracks().add(track);
                    Log.i(TAG, "subtext:" + format.language + " name:" + name + " size:" + PlaybackOptions.getSubtitleTracks().size());
                    // A track whose language matches the preference becomes the current subtitle
                    // and is forced by an override. With "--", the text overrides are cleared and
                    // no subtitle is stored.
                    if (format.language.equals(search_lang)) {
                        currentTrackSubtext = new Track(PlaybackOptions.getSubtitleTracks().size(), GlobalVar.showValue(name), renderIndex, i, j,
                                format.language, C.TRACK_TYPE_TEXT, format);
                        PlaybackOptions.setSubtitleTrack(currentTrackSubtext);
                        DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();
                        parametersBuilder.setRendererDisabled(renderIndex, false);
                        parametersBuilder.addOverride(
                                new TrackSelectionOverride(groupsText.get(i), j));
                        trackSelector.setParameters(parametersBuilder);
                        Log.i(TAG, "subtext: select " + format.language);
                        continue;
                    } else if (search_lang.equals("--")) {
                        currentTrackSubtext = null;
                        DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();
                        parametersBuilder.setRendererDisabled(renderIndex, false);
                        parametersBuilder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
                        trackSelector.setParameters(parametersBuilder);
                        continue;
                    }
                }

            }
        }
        Log.i(TAG, "SubtitleTracks: " + PlaybackOptions.getSubtitleTracks().size());
    }

    /**
     * Lists every audio format and, for tracks in the preferred language, stores and may switch to
     * a suitable track unless a manual choice has already been made.
     */
    protected void audioTrack(int renderIndex, TrackGroupArray groupsAudio) {
        boolean fixAS3 = Vendor.fixAC3();
        Log.i(TAG, "fixAS3:" + fixAS3 + " playbackAudioSet: " + this.playbackAudioSet);
        StringBuilder AudioTracks = new StringBuilder();
        int audioAll = 0;

        Track audio_track_run = null;
        Log.i(TAG, "audioCodec:  -----");
        for (int i = 0; i < groupsAudio.length; i++) {
            TrackGroup group = groupsAudio.get(i);
            for (int j = 0; j < group.length; j++) {
                Format format = group.getFormat(j);
                AudioTracks.append("\n");
                AudioTracks.append(getAudioString(format));
                audioAll++;
                try {
                    // Track names are cut at the first comma, so "English, Stereo" is stored as
                    // "English".
                    String name = trackNameProvider.getTrackName(group.getFormat(j));
                    if (name.contains(","))
                        name = name.substring(0, name.indexOf(","));

                    Log.i(TAG, "audioCodec: " + format.language + " name: " + name + " mimeType: " + format.sampleMimeType + " groupIndex:" + i + " trackIndex: " + j);
                    Track track = new Track(
                            PlaybackOptions.getAudioTracks().size() + 1,
                            GlobalVar.showValue(name),
                            renderIndex,
                            i,
                            j,
                            format.language, C.TRACK_TYPE_AUDIO, format);

                    // The language to match is the already chosen audio track's language when
                    // there is one, otherwise the play_audio_lang preference, which defaults to
                    // "ru".
                    String search_lang = PlaybackOptions.getAudioTrack() != null ? PlaybackOptions.getAudioTrack().lang : GlobalVar.GlobalVars().getPrefStr("play_audio_lang", "ru");


                    PlaybackOptions.getAudioTracks().add(track);
                    Log.i(TAG, "audio:" + format.language + " search: " + search_lang);
                    if (format.language != null && format.language.equals(search_lang)) {

                        // Until a manual choice is made, each matching track overwrites the stored
                        // audio track, so the last match in the list is kept.
                        if (!playbackAudioSet) {
                            PlaybackOptions.setAudioTrack(track);
                        }
                        // first matching track that is not AC3
                        if (format.sampleMimeType != null) {
                            // Formats without a MIME type and AC3 tracks are never picked as the
                            // track to switch to; only the first other match is.
                            if (audio_track_run == null && !format.sampleMimeType.contains("ac3")) {
                                audio_track_run = track;
                            }
                        }
                    }
                } catch (Resources.NotFoundException e) {
                    // A name lookup failure skips the Track, but the format is still counted and
                    // described.
                    e.printStackTrace();
                }
            }

            // Runs after each group. It switches only when there is a candidate, more than one
            // audio format has been seen, and the active format is missing or differs in both
            // language and MIME type. An active "ru" AC3 track with an "ru" AAC candidate shares
            // the language and is kept.
            if (!playbackAudioSet && audio_track_run != null && audioAll > 1) {
                Format format = player.getAudioFormat();
                Format formatCurrent = audio_track_run.getFormat();
                if (formatCurrent.sampleMimeType != null && (format == null || !(audio_track_run.lang.equals(format.language) || formatCurrent.sampleMimeType.equals(format.sampleMimeType)))) {
                    PlaybackOptions.setAudioTrack(audio_track_run);
                    play_language(audio_track_run);
                }
            }
        }

        // Called once after all groups are listed, so it sees the full audio list.
        PlaybackOptions.prepareAudioTracks();
        Log.i(TAG, "AudioTracks: " + PlaybackOptions.getAudioTracks().size());
        Log.i(TAG, "All Audio:" + audioAll + AudioTracks + " url:" + currentStream.url);
        Log.i(TAG, "VideoTrack:" + PlaybackOptions.getVideoTracks().size());

    }

    protected void videoTrack(int renderIndex, TrackGroupArray groupsVideo) {
        // The saved bitrate defaults to 10000000. bitrate holds the smallest distance found so far
        // and starts at that same 10 Mbit/s, so a track more than 10 Mbit/s away from the saved
        // value is never chosen.
        int currentBitrate = GlobalVar.GlobalVars().getPrefInt("bitrate", 10 * 1000 * 1000);
        int bitrate = 10 * 1000 * 1000;
        Log.i(TAG, "Video: saveBitrate: " + currentBitrate);


        DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();
        int priorityGroup = -1;
        boolean wasSaveAuto = false;
        for (int i = 0; i < groupsVideo.length; i++) {
            TrackGroup group = groupsVideo.get(i);
            priorityGroup = -1;
            wasSaveAuto = false;
            Integer[] tracks = new Integer[group.length];
            // Groups with a single track get no override.
            if (group.length >= 2) {
                // the track closest to the saved bitrate goes first
                for (int j = 0; j < group.length; j++) {
                    // Finds the track nearest the saved bitrate. With a saved 3000000 and tracks
                    // at 1500000, 3200000 and 6000000 the distances are 1500000, 200000 and
                    // 3000000, so index 1 wins.
                    Format format = group.getFormat(j);
                    if (Math.abs(format.bitrate - currentBitrate) < bitrate) {
                        Log.i(TAG, "Video: set bitrate: " + format.bitrate);
                        wasSaveAuto = true;
                        bitrate = Math.abs(format.bitrate - currentBitrate);
                        parametersBuilder.setRendererDisabled(renderIndex, false);
                        priorityGroup = j;
                        tracks[0] = priorityGroup;
                    }
                }

                if (wasSaveAuto) {
                    // The other indices follow in their original order; in the example above the
                    // list becomes [1, 0, 2].
                    for (int j = 0, index = 1; j < group.length; j++) {
                        if (priorityGroup == j)
                            continue;
                        Format format = group.getFormat(j);
                        Log.i(TAG, "Video: add: " + format.bitrate + " index: " + index);
                        tracks[index] = j;
                        index++;
                    }

                    List<Integer> priority = Arrays.asList(tracks);
                    // An override that lists every track keeps adaptive selection working across
                    // them, with the closest track given first.
                    parametersBuilder.addOverride
                            (new TrackSelectionOverride
                                    (groupsVideo.get(i), priority));
                    trackSelector.setParameters(parametersBuilder);
                    Log.i(TAG, "video trackSelector.setParameters");
                }
            }
        }
    }

    @Override
    public void onTracksChanged(@NonNull Tracks tracks) {
        Player.Listener.super.onTracksChanged(tracks);
        Log.i(TAG, "onTracksChanged: " + isLoad + " isStop: " + isStop);
        // Callbacks that arrive after stopVideo or after an error with isStop set are ignored.
        if (isStop) {
            return;
        }

        action("show_player_loader", 0);

        // For live playback, a callback for a channel that is no longer current returns before
        // anything is shown or rebuilt.
        if(PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live && this.mChannel != null) {
            if(ChannelList.getCurrent() == null) return;
            if(this.mChannel.getId() != ChannelList.getCurrent().getId()) return;
        }

        // The preview is hidden 300 ms after the first stream's tracks arrive. The view is shown
        // 500 ms later for live and 1000 ms for other content, matching the showVideo(false) in
        // playInternal.
        if (isFirst) {
            new Handler().postDelayed(()-> action("hidePreview", 0), 300);
        }
        new Handler().postDelayed(() -> showVideo(true), PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live ? 500 : 1000);
        if (isLoad)
            player.setPlayWhenReady(true);
        Log.i(TAG, "PlayWhenReady: " + player.getPlayWhenReady());

        // Only the first track change after playInternal sends start_play. The main loader is
        // hidden here for every load except the first.
        if (isLoad) {
            if(!isFirst)
                action("hide_main_loader", 0);
            if (isStop) return;
            isFirst = false;
            action("start_play", (this.mChannel != null) ? this.mChannel.getId() : 0);
            isLoad = false;
        }


        if (getActivity() == null)
            return;


        // The lists are cleared and rebuilt on every track change, including those caused by a
        // manual track selection.
        PlaybackOptions.clear();

        DefaultTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            Log.i(TAG, "mappedTrackInfo: null");
            return;
        }


        Log.i(TAG, "mappedTrackInfo.getRendererCount: " + mappedTrackInfo.getRendererCount());
        // Renderers with no track groups are skipped; the rest go to the matching handler by the
        // renderer's track type.
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            TrackGroupArray groups = mappedTrackInfo.getTrackGroups(i);
            if (groups.length == 0)
                continue;
            int type = player.getRendererType(i);
            switch (type) {
                case C.TRACK_TYPE_AUDIO:
                    audioTrack(i, groups);
                    break;
                case C.TRACK_TYPE_VIDEO:
                    videoTrack(i, groups);
                    break;
                case C.TRACK_TYPE_TEXT:
                    textTrack(i, groups);
                    break;
            }
        }

        Log.i(TAG, "Track load");

    }



    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        Log.i(TAG, "onPlayerError: isStop:" + isStop + " playbackErrorCount: " + PlaybackErrorCounter.getCounterCount());
        Log.i(TAG, "onPlayerError: " + error.getErrorCodeName() + "\n url:" + (streamBase == null ? "" : this.streamBase.url) + "\n type: " + PlaybackObjectType.getPlaybackObjectType(), error);
        error.printStackTrace();

        // A copy of the base field, taken before any recovery, for the log line below.
        long positionPlayback = this.positionPlayback;

        // behind live window: jump back to the live edge once
        if (error.errorCode == 1002 && !this.fixLiveWindow) {
            // ExoPlayer's behind-live-window code is handled once per stream by jumping to the
            // default position, the live edge, and preparing again. This runs before the isStop
            // check.
            player.seekToDefaultPosition();
            player.prepare();
            this.fixLiveWindow = true;
            return;
        }

        if (isStop) return;

        // Ad and pack shot errors are only reported; the player is not rebuilt for them.
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.ad) {
            action("ad_error", 0);
            return;
        } else if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.pack_shot) {
            action("pack_shot_error", 0);
            return;
        }


        // Outside full screen the error is ignored and the player left as it is.
        if (!ScreenState.isFullScreen()) {

            return;
        }


        // A new error is sent to Metrics with the position in seconds and the current movie or
        // channel id. Then a message is shown and error() is scheduled twice, after 30 s and after
        // the counter's next start delay.
        if (PlaybackErrorCounter.isNewError()) {
            Log.i(TAG, "NewError");
            String message = error.getCause() == null ? error.getMessage() : error.getCause().getMessage();
            String typeError = "" + ((error.getCause() == null) ? error.getClass() : error.getCause().getClass()).getName();
            long channel_id = (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live && ChannelList.getCurrent() != null) ? ChannelList.getCurrent().getId() : 0;
            long movie_id = (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.vod && Library.getCurrent() != null) ? Library.getCurrent().getId() : 0;

            Metrics.playbackError(error.errorCode, typeError, Stream.StreamType.currentType(), this.streamBase == null || this.streamBase.url == null ? "empty" : this.streamBase.url, player.getCurrentPosition() / 1000, message, movie_id, channel_id);
            Log.i(TAG, "error playback live:" + Channel.bPlaybackLive + " positionPlayback:" + positionPlayback + " message: " + message + " StartTime:", error);

            if (ScreenState.isFullScreen()) {
                if (getContext() != null)
                    GlobalVar.GlobalVars().error(new Message(new Message.Error(getString(R.string.error_playback_video_stream))), 3);

                new Handler().postDelayed(this::error, 30000);
                new Handler().postDelayed(this::error, PlaybackErrorCounter.nextStart());
                String error_message = new PlaybackErrorMessage(message, (this.streamBase != null) ? this.streamBase.host() : "").getValue();
                action("playback_error", 0, new Name(0, error_message));
            }

        } else {
            // A repeated error only updates the message shown through the playback_error action.
            String message = error.getCause() == null ? error.getMessage() : error.getCause().getMessage();
            String error_message = new PlaybackErrorMessage(message, (this.streamBase != null) ? this.streamBase.host() : "").getValue();
            action("playback_error", 0, new Name(0, error_message));
            Log.i(TAG, "onPlayerError: isStop:" + PlaybackErrorCounter.getCounterCount());
        }

        // Memory is freed and the player is released and rebuilt through initVideo, so the next
        // playInternal gets a fresh player with this listener attached.
        EventsActivity win = (EventsActivity) WinTools.CurrentActivity();
        if (win != null) {
            win.freeMemory();
        }
        if (player != null) {
            player.release();
            player = null;
            initVideo();
        }
    }

    @Override
    public void playerProperty(int player_type) {
        try {
            final String DEFAULT_ASPECT_RATIO = "16:9";
            // All alignment rules and margins are reset first so each call starts from the same
            // layout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVideo.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.setMargins(0, 0, 0, 0);

            String Aspect = DEFAULT_ASPECT_RATIO;
            if (mChannel != null) {
                // The channel is reloaded from ChannelList to pick up its current aspect ratio; if
                // it is no longer there, mChannel becomes null and 16:9 is used.
                mChannel = ChannelList.get(mChannel.getId());
                if (mChannel != null) {
                    Log.i(TAG, "Aspect ration:" + mChannel.getAspectRatio() + " player_type:" + player_type + " channel: " + mChannel.getId());
                    Aspect = mChannel.getAspectRatio();
                }
            }

            // Ads always use type 1 with 16:9, whatever the channel says.
            if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.ad) {
                player_type = 1;
                Aspect = DEFAULT_ASPECT_RATIO;
            }

            Log.i(TAG, "player_type:" + player_type + " ar:" + Aspect);
            switch (player_type) {
                case 2:
                    // Types 2 and 3 stretch the view to all parent edges only for 4:3 or unknown
                    // ratios, then zoom (crop) or fill (stretch).
                    if (Aspect == null || Aspect.equals("4:3")) {
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }
                    mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                    break;

                case 3:
                    if (Aspect == null || Aspect.equals("4:3")) {
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }
                    mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                    break;
                case 1:
                    params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    // For 4:3 the width is 960 scaled units with 160 on each side, so 160 + 960 +
                    // 160 = 1280; other ratios take the full 1280 width.
                    if (Aspect == null || Aspect.equals("4:3")) {
                        params.width = GlobalVar.scaleVal(960);
                        params.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                    } else {
                        params.width = GlobalVar.scaleVal(1280);
                        params.setMargins(0, 0, 0, 0);
                    }
                    mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    break;
                case 4:
                    mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    // Type 4 fits the video inside 160-unit side margins; any type not handled
                    // keeps only the reset layout.
                    params.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                    break;
            }
            mVideo.setLayoutParams(params);

            if (mChannel != null) {
                Log.i(TAG, "channel:" + mChannel.getId() + " name:" + mChannel.getId() + " Aspect ration:" + mChannel.getAspectRatio()
                        + " player_type:" + player_type + " margin left:" + params.leftMargin + " right:" + params.rightMargin + " resize mode: " + mVideo.getResizeMode());
            }
        } catch (NoSuchFieldError | NoSuchMethodError | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a Widevine DASH source from the stream URL and its license. An
     * UnsupportedDrmException returns null, which makes mediaSource try PlayReady next.
     */
    protected MediaSource mediaSourceDRM(DataSource.Factory dataSourceFactory, DRMStream drm_stream) {
        Uri mediaUri = Uri.parse(drm_stream.url);
        String drm = drm_stream.license;
        UUID uid = Util.getDrmUuid("widevine");

        drm_stream.url = mediaUri.toString();
        Log.i(TAG, "drm:" + drm + " url:" + mediaUri);

        try {
            DefaultDrmSessionManager drmSessionManager = ExoUtil.buildDrmSessionManagerV18(uid, drm);
            return new DashMediaSource.Factory(dataSourceFactory)
                    .setDrmSessionManagerProvider(unusedMediaItem -> drmSessionManager)
                    .setManifestParser(
                            new FilteringManifestParser<>(new DashManifestParser(), null))
                    .createMediaSource(MediaItem.fromUri(mediaUri));

        } catch (UnsupportedDrmException e) {
            Log.i(TAG, "drm:" + drm + " url:" + mediaUri, e);
        }

        return null;
    }

    /**
     * Same as the Widevine path but with the PlayReady scheme; null here leaves mediaSource with
     * no source.
     */
    protected MediaSource mediaSourceDRMPlay(DataSource.Factory dataSourceFactory, DRMStream drm_stream) {
        Uri mediaUri = Uri.parse(drm_stream.url);
        String drm = drm_stream.license;
        UUID uid = Util.getDrmUuid("playready");

        Log.i(TAG, "drm:" + drm + " url:" + mediaUri);

        try {
            DefaultDrmSessionManager drmSessionManager = ExoUtil.buildDrmSessionManagerV18(uid, drm);

            DashMediaSource.Factory factory = new DashMediaSource.Factory(dataSourceFactory)
                    .setDrmSessionManagerProvider(unusedMediaItem -> drmSessionManager)
                    .setManifestParser(
                            new FilteringManifestParser<>(new DashManifestParser(), null));
            return factory.createMediaSource(
                    MediaItem.fromUri(mediaUri)
            );

        } catch (UnsupportedDrmException e) {
            Log.i(TAG, "drm:" + drm + " url:" + mediaUri, e);
        }

        return null;
    }

 protected MediaSource mediaSource(Stream stream) {
        MediaSource mediaSource = null;

        Uri mediaUri = Uri.parse(stream.url);
        MediaItem mediaItem = MediaItem.fromUri(mediaUri);

        // Any DRM map selects the DRM path and marks the player as DRM. Below API 18 no source is
        // built and null is returned.
        if (stream.drm != null) {
            createPlayer(true);

            if (Build.VERSION.SDK_INT >= 18) {
                mediaSource = mediaSourceDRM(dataSourceFactory, stream.drm.get("dash_widevine"));

                if (mediaSource == null) {
                    mediaSource = mediaSourceDRMPlay(dataSourceFactory, stream.drm.get("dash_playready"));
                }
            }
        } else {
            createPlayer(false);
            Log.i(TAG, "playType:" + playType);
            switch (playType) {
                case hls:
                    Log.i(TAG, "HLS play url:" + mediaUri);
                    mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(mediaItem);
                    break;
                case mpeg:
                    // The receiver is started before the source is built. If the native start
                    // fails an error is shown, but the source is still created.
                    Receive.start();
                    Log.i(TAG, "UDP play url:" + mediaUri);
                    try {
                        Receive.startMainThread();
                    } catch (UnsatisfiedLinkError | Exception e) {
                        GlobalVar.GlobalVars().error(
                                new Message(new Message.Error(getResources().getString(R.string.error_receive))),
                                3);
                    }
                    DefaultExtractorsFactory extractorFactory = new DefaultExtractorsFactory();
                    extractorFactory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);

                    ProgressiveMediaSource.Factory sourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorFactory);
                    mediaSource = sourceFactory.createMediaSource(mediaItem);
                    break;
                case mpd:
                    mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);

                    break;


                // Any other play type is read as a progressive file.
                default:
                    mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
                    break;
            }
        }

        return mediaSource;
    }


    @Override
    public void playInternal(Stream stream, long startPlayback) {
        super.playInternal(stream, startPlayback);

        // The main loader is shown only after the first stream, and not again while a load is in
        // progress.
        if(!isFirst && !isLoad)
            action("show_main_loader", 0);
        // isLoad is set even when the URL is null, so the next onTracksChanged still sends
        // start_play.
        isLoad = true;

        if (stream.url == null) return;
        this.fixLiveWindow = false;
        // The view stays hidden until onTracksChanged shows it after its delay.
        showVideo(false);
        Log.i(TAG, "play url: " + stream.url + " IsBlackOut: " + BlackOut.getIsBlackOut());
        Uri mediaUri = Uri.parse(stream.url);
        action("loadTime", System.currentTimeMillis());

        if (player != null) {
            this.playbackAudioSet = false;
            exoStart = 0;
            try {
                Log.i(TAG, "play url:" + mediaUri);
            if (player != null) {
                // A playing player is paused and stopped before the source is replaced.
                if (player.getPlayWhenReady()) {
                    player.setPlayWhenReady(false);
                    player.stop();
                }
                  // mediaSource may change useDrm through createPlayer, so the check below sees
                  // the flag for this stream.
                  MediaSource mediaSource = mediaSource(stream);

                if (mediaSource != null) {
                    player.setMediaSource(mediaSource);
                    // Non-DRM streams whose URL is not HLS start 200 ms into the first window.
                    if (!useDrm && !stream.url.contains(".m3u8")) {
                        Log.i(TAG, "seekTo: 200");
                        player.seekTo(0, 200);
                    }
                    player.prepare();
                    Log.i(TAG, "player.prepare: " + mediaUri);
                }
            }
            } catch (UnsatisfiedLinkError e) {
                Log.i(TAG, e.getMessage(), e);
                // A missing native library only raises an alert, with a link to settings, when the
                // player_type preference is on.
                if (GlobalVar.GlobalVars().getPrefBoolean("player_type")) {
                    WinTools.alert(getString(R.string.title_error), getString(R.string.error_init_play), (dialogInterface, i) -> {
                        action("showSettings", 0);
                    });
                }
            } finally {
                Log.i(TAG, "finally start");
            }
        }
    }


    @Override
    protected void play_subtitle(Track track) {
        DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();
        parametersBuilder.setRendererDisabled(track.render_index, false);
        // Track id -2 turns subtitles off: it stores "--" as the language preference, clears text
        // overrides and forgets the current subtitle.
        if (track.track_id == -2) {
            if (currentTrackSubtext != null) {
                GlobalVar.GlobalVars().setPrefStr("play_subtitle_lang", "--");
                parametersBuilder.setRendererDisabled(currentTrackSubtext.render_index, false);
                parametersBuilder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
                Log.i(TAG, "selectTrackSubtext: " + currentTrackSubtext.render_index);
                trackSelector.setParameters(parametersBuilder);
                currentTrackSubtext = null;
            }
            parametersBuilder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
        } else if (track.track_id == -1) {
            if (currentTrackSubtext != null) {
                GlobalVar.GlobalVars().setPrefStr("play_subtitle_lang", "--");
                parametersBuilder.setRendererDisabled(currentTrackSubtext.render_index, false);
                Log.i(TAG, "selectTrackSubtext: " + currentTrackSubtext.render_index);
                trackSelector.setParameters(parametersBuilder);
            }
            parametersBuilder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
        } else {
            // A real subtitle is forced by its group and track index; without mapped info the
            // parameters are applied unchanged.
            DefaultTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(track.render_index);
                parametersBuilder.addOverride(
                        new TrackSelectionOverride(trackGroups.get(track.group_id), track.track_id));
            }
        }

        trackSelector.setParameters(parametersBuilder);
        Format format = track.getFormat();
        if (track.getFormat() != null){
            Log.i(TAG, "subtitle  trackSelector.setParameters lang: " + format.language + " sampleMimeType:" + format.sampleMimeType);
        }
        PlaybackOptions.setSubtitleTrack(track);
        // Setting this after a subtitle choice also stops audioTrack from switching audio
        // automatically for the rest of this stream.
        playbackAudioSet = true;
    }


}
