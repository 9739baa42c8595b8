/*
 * Stand-in for the presenter between the control panel and the stream player of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.ValvoroSDK
import ru.welsavia.channelone.tv1player.entities.DrmInfo
import ru.welsavia.channelone.tv1player.player.model.LoadControlsProperties
import ru.welsavia.channelone.tv1player.player.model.SourceInfo
import ru.welsavia.channelone.tv1player.util.PlaybackPosition

// Kotlin, as the callers call start with named arguments. Does nothing: the SDK's panel logic
// (preparing the stream, driving the panel, calling back) is not part of this build.
internal class VideoPanelPresenter(
    videoPanel: VideoPanel,
    videoPlayer: VideoPlayer?,
) {
    interface Callbacks {
        fun onMute(isMute: Boolean)
        fun onPlayClick()
        fun onPauseClick()
        fun onStopClick()
        fun onNextClick()
        fun onPreviousClick()
        fun onSeek(seekToMs: Int)
        fun onQualityClick()
        fun onSubtitlesClick()
        fun showQualityControl()
        fun onInitBufferingStart()
        fun onInitBufferingEnd()
        fun onStart()
        fun onPauseAfterStart()
        fun updateTime(positionMs: Int, durationMs: Int)
        fun updateSkipTime(positionMs: Int, delayMs: Int)
        fun updateMuteState(isMuted: Boolean)
        fun onCompletion()
        fun updateBufferingInfo(bufferingPercent: Int)
        fun onTimeLineChanged(timestamp: Long)
        fun onError(ex: Exception)
    }

    fun start(
        valvoroSDK: ValvoroSDK?,
        source: SourceInfo,
        startPosition: PlaybackPosition,
        autoPlayback: Boolean,
        callbacks: Callbacks,
        drmInfo: DrmInfo?,
        needNewPlayerInstance: Boolean,
        loadControlsProperties: LoadControlsProperties,
    ) {
    }

    fun stop() {}

    fun show() {}

    fun hide() {}
}
