/*
 * Stand-in for the statistics tracker of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.tracker.internal

import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.welsavia.channelone.tv1player.player.model.ErrorId

// Kotlin, as the callers pass a suspend block to measureAdLoadingTime. Tracks nothing: every
// event is dropped; measureAdLoadingTime only runs the block.
open class ValvoroStatisticTracker {

    interface TrackerTimerStateChanger {
        fun onPlayerInitBeforeStreamStart() {}
        fun onInitialBuffering() {}
        fun onAdStarted() {}
        fun onMainContentStarted() {}
        fun onPaused() {}
        fun onBlackoutStarted() {}
        fun onBuffering(isBuffering: Boolean) {}
        fun onClear() {}
        fun onGoToBackground() {}
        fun onResume() {}
    }

    val trackerTimerStateChanger: TrackerTimerStateChanger? = object : TrackerTimerStateChanger {}

    suspend fun measureAdLoadingTime(payload: suspend () -> Unit) {
        payload()
    }

    fun playerInitComplete() {}
    fun firstPlayOrAd() {}
    fun creativeRequest(placementType: AdType) {}
    fun creativeStart(placementType: AdType) {}
    fun creativeEnd(placementType: AdType) {}
    fun creativeSkip(placementType: AdType) {}
    fun creativeError(placementType: AdType, error: Throwable) {}
    fun adSlotEnd(placementType: AdType) {}
    fun advertClick(placementType: AdType) {}
    fun mainContentError(message: String?, exception: Exception?, individualErrorCode: String?, errorId: ErrorId?) {}
    fun mainContentPauseStart() {}
    fun mainContentPauseEnd() {}
    fun mainContentEnd() {}
    fun blackoutStart() {}
    fun streamFail(exception: Exception) {}
    fun setActualTimestamp(timestamp: Long) {}
    fun setBitrate(bitrate: Int) {}
    fun setDrmSystem(system: String) {}
    fun hasDrm(hasDrm: Boolean) {}
    fun setSubtitlesEnabled(enabled: Boolean) {}
    fun setStreamFormat(format: String) {}
    fun setCdnDomain(domain: String) {}
    fun setStreamPath(path: String) {}
    fun setStartMidRollSlotTime(time: Long) {}
    fun clearMidRollSlotTime() {}
    fun setBlackoutFlag(flag: Boolean) {}
    fun setGeoblockFlag(flag: Boolean) {}
    fun releaseTracker() {}
    fun tvisRequest() {}
    fun tvisStart() {}
    fun tvisEnd() {}
    fun tvisExpanded() {}
    fun tvisError(error: Throwable) {}
}
