/*
 * Stand-in for the player's callbacks to its host of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.player;

public interface CompletionCallbacks {
    void onStartMainVideo();

    void onFirstPlayOrAdTracked();

    void onPlayClick();

    void onPauseClick();

    void onStopClick();

    void onNextClick();

    void onPreviousClick();

    void onSeek(int seekToMs);

    void onQualityClick();

    void onSubtitlesClick();

    void showQualityControl();

    void onMute(boolean isMute);

    void onTimeLineChanged(long timestamp, long timeZoneDelta);

    void onMainVideoPlaybackCompleted();

    void onMainVideoPlaybackError();

    void onStreamPlayerEnabled();

    void onStreamPlayerDisabled(boolean showProgressBar);

    void onTryToShowPreRoll();

    void onBlackoutStart(boolean isDefaultBlackout);

    void onBlackoutFinish(boolean isDefaultBlackout);

    void onPreRollStarted(String vastSessionId);

    void onPreRollPaused();

    void onPreRollCompleted();

    void onPreRollError();

    void onMidRollStarted(String adId);

    void onMidRollPaused();

    void onMidRollCompleted();

    void onMidRollError();

    void onPauseRollStarted(String adId);

    void onPauseRollPaused();

    void onPauseRollCompleted();

    void onPauseRollError();
}
