/*
 * Stand-in for the player API of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.player;

import java.util.Date;

import com.google.android.exoplayer2.ui.StyledPlayerView;

import ru.welsavia.channelone.tv1player.entities.Quality;
import ru.welsavia.channelone.tv1player.entities.Subtitle;
import ru.welsavia.channelone.tv1player.epg.EpgProvider;
import ru.welsavia.channelone.tv1player.player.model.PlayerDataSource;
import ru.welsavia.channelone.tv1player.player.model.VolumeState;
import ru.welsavia.channelone.tv1player.tracker.internal.ValvoroStatisticTracker;
import ru.welsavia.channelone.tv1player.widget.OnFullScreenChangeListener;
import ru.welsavia.channelone.tv1player.widget.OnVisibilityChangeListener;
import ru.welsavia.channelone.tv1player.widget.ValvoroPlayerToolbarListener;

/** Java, so that Kotlin implementers may read getState() and getPlayingVideoFormat() as properties. */
public interface ValvoroTvPlayerApi {
    interface OnSeekAllowedChangeListener {
        void onSeekAllowedChange(boolean isAllowed);
    }

    void start(PlayerDataSource playerDataSource, boolean isPlayerHidden, ValvoroStatisticTracker valvoroStatisticTracker, EpgProvider epgProvider);

    void showMainVideo(boolean autoPlayback, boolean needNewPlayerInstance);

    void setDisplay(StyledPlayerView surfaceHolder);

    void setVolumeEnabled(boolean enabled);

    void setVolume(float volume);

    float getVolume();

    VolumeState getVolumeState();

    void seekTo(long position);

    long getCurrentPlaybackPosition();

    int getCurrentWindowIndex();

    VideoPlayer.State getState();

    VideoPlayer.State getPlayerState();

    Date getCurrentTime();

    long getDuration();

    boolean setQuality(Quality quality);

    Quality getQuality();

    boolean enableSubtitles(Subtitle subtitles);

    boolean disableSubtitles();

    String getTitle();

    String getPlayingVideoFormat();

    int getBitrate();

    long getCurrentBandwidth();

    String getSteamUrl();

    int getTimeFromStartWatching();

    int getSummaryWatchTime();

    int getVideoId();

    void setOnStateChangedListener(VideoPlayer.OnStateChangedListener listener);

    void setOnVolumeChangedListener(VideoPlayer.OnVolumeChangedListener listener);

    void setToolbarListener(ValvoroPlayerToolbarListener listener);

    void setOnBufferingChangedListener(VideoPlayer.OnBufferingChangedListener listener);

    void setCallbacksListener(PlayerCallbacks listener);

    void setOnMetadataChangeListener(VideoPlayer.OnMetadataChangeListener listener);

    void setOnDurationChangeListener(VideoPlayer.OnDurationChangeListener listener);

    void setOnSeekingListener(VideoPlayer.OnSeekingListener listener);

    void setOnErrorListener(VideoPlayer.OnErrorListener listener);

    void setOnQualityChangeListener(VideoPlayer.OnQualityChangeListener listener);

    void setOnFetchAvailableQualitiesListener(VideoPlayer.OnFetchAvailableQualitiesListener listener);

    void setOnCaptionsChangeListener(VideoPlayer.OnSubtitlesChangeListener listener);

    void setOnSubtitlesAvailableListener(VideoPlayer.OnSubtitlesAvailableListener listener);

    void setOnSkipNextListener(VideoPlayer.OnSkipNextListener listener);

    void setOnSkipPreviousListener(VideoPlayer.OnSkipPreviousListener listener);

    void setOnFullScreenChangeListener(OnFullScreenChangeListener listener);

    void setOnSeekAllowedChangeListener(OnSeekAllowedChangeListener listener);

    void setOnVisibilityChangeListener(OnVisibilityChangeListener listener);

    void setBufferingPlayerListener(BufferingPlayerListener bufferingPlayerListener);

    void setAdEventsListener(AdEventsListener adEventsListener);

    void onVideoResolutionChangedListener(VideoPlayer.OnVideoResolutionChangedListener listener);
}
