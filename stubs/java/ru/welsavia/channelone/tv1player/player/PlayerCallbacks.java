/*
 * Stand-in for the stream player's callbacks of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.player;

import com.google.android.exoplayer2.PlaybackException;

import ru.welsavia.channelone.tv1player.entities.Subtitle;

public interface PlayerCallbacks {
    void onPreparing();

    void onPrepared();

    void onStarted();

    void onResume();

    void onPause();

    void onMute(boolean isSoundOn);

    void onError(PlaybackException error);

    void onPlaybackComplete();

    void onSubtitlesReceived(boolean hasSubtitles);

    void onSubtitlesChanged(Subtitle subtitle);

    void onTimeLineChanged(long timestamp);

    void updateTimeInfo(int durationMs, int positionMs);

    PlayerCallbacks Empty = new PlayerCallbacks() {
        @Override public void onPreparing() { }
        @Override public void onPrepared() { }
        @Override public void onStarted() { }
        @Override public void onResume() { }
        @Override public void onPause() { }
        @Override public void onMute(boolean isSoundOn) { }
        @Override public void onError(PlaybackException error) { }
        @Override public void onPlaybackComplete() { }
        @Override public void onSubtitlesReceived(boolean hasSubtitles) { }
        @Override public void onSubtitlesChanged(Subtitle subtitle) { }
        @Override public void onTimeLineChanged(long timestamp) { }
        @Override public void updateTimeInfo(int durationMs, int positionMs) { }
    };
}
