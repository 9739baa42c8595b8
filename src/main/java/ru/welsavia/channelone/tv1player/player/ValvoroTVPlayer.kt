/*
 * Wraps a VideoPlayer and a VideoPanelPresenter into one TV player. It plays a main stream, swaps
 * in a replacement stream or a text notice under geo-blocking and restrictions, and decides when
 * pre-roll, pause-roll and timestamp-scheduled mid-roll ad slots may start; subclasses play the
 * ads through abstract methods. start() must run first: it stores the PlayerDataSource, builds the
 * ad macro resolvers and trackers, and launches coroutines on the Main-plus-SupervisorJob scope.
 * State changes, buffering and stream timestamps flow from VideoPlayer listeners into the
 * statistic tracker, the restriction resolver, tvisSDK and the mid-roll check. stop() releases the
 * player, the trackers and the child coroutines.
 */
package ru.welsavia.channelone.tv1player.player

import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView

import java.net.URL
import java.util.Date

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import ru.welsavia.channelone.tv1player.R
import ru.welsavia.channelone.tv1player.ValvoroSDK
import ru.welsavia.channelone.tv1player.ad.AdBracketsResolver
import ru.welsavia.channelone.tv1player.ad.AdMustacheResolver
import ru.welsavia.channelone.tv1player.api.entries.AdInjectSchedule
import ru.welsavia.channelone.tv1player.api.entries.AdInjection
import ru.welsavia.channelone.tv1player.api.entries.AdPositionEntry
import ru.welsavia.channelone.tv1player.api.mappers.toAdObject
import ru.welsavia.channelone.tv1player.api.model.AdObject
import ru.welsavia.channelone.tv1player.entities.Quality
import ru.welsavia.channelone.tv1player.entities.Subtitle
import ru.welsavia.channelone.tv1player.epg.EpgProvider
import ru.welsavia.channelone.tv1player.epg.model.Program
import ru.welsavia.channelone.tv1player.p2p.TeleportBufferingListener
import ru.welsavia.channelone.tv1player.player.VideoPlayer.OnBufferingChangedListener
import ru.welsavia.channelone.tv1player.player.VideoPlayer.OnDurationChangeListener
import ru.welsavia.channelone.tv1player.player.VideoPlayer.OnMetadataChangeListener
import ru.welsavia.channelone.tv1player.player.VideoPlayer.OnQualityChangeListener
import ru.welsavia.channelone.tv1player.player.VideoPlayer.OnSeekingListener
import ru.welsavia.channelone.tv1player.player.VideoPlayer.OnSkipNextListener
import ru.welsavia.channelone.tv1player.player.VideoPlayer.OnSkipPreviousListener
import ru.welsavia.channelone.tv1player.player.VideoPlayer.OnStateChangedListener
import ru.welsavia.channelone.tv1player.player.VideoPlayer.OnSubtitlesAvailableListener
import ru.welsavia.channelone.tv1player.player.VideoPlayer.OnSubtitlesChangeListener
import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.welsavia.channelone.tv1player.player.model.ErrorId
import ru.welsavia.channelone.tv1player.player.model.LoadControlsProperties
import ru.welsavia.channelone.tv1player.player.model.PlayerDataSource
import ru.welsavia.channelone.tv1player.player.model.SourceInfo
import ru.welsavia.channelone.tv1player.player.model.StreamUrl
import ru.welsavia.channelone.tv1player.player.model.VideoType
import ru.welsavia.channelone.tv1player.player.model.VolumeState
import ru.welsavia.channelone.tv1player.tracker.internal.HeartbeatTracker
import ru.welsavia.channelone.tv1player.tracker.internal.ValvoroStatisticTracker
import ru.welsavia.channelone.tv1player.util.Loggi
import ru.welsavia.channelone.tv1player.util.PlaybackPosition
import ru.welsavia.channelone.tv1player.util.TimeUtils
import ru.welsavia.channelone.tv1player.widget.OnFullScreenChangeListener
import ru.welsavia.channelone.tv1player.widget.OnVisibilityChangeListener
import ru.welsavia.channelone.tv1player.widget.ValvoroPlayerToolbarListener
import ru.valvoro.tvis.TvisSDK

/**
 * isFirstStart stays true until the first play or ad is tracked. While it is true, a PREPARED or
 * PREPARING state is reported to the tracker as the init-before-stream phase.
 * isInPictureInPicture, together with the hidden flag, decides whether a started stream keeps
 * playing or is paused at once.
 */
abstract class ValvoroTVPlayer protected constructor(
    private val mVideoPanel: VideoPanel,
    protected val mUserAgent: String,
    private val videoContainer: StyledPlayerView,
    private val completionCallbacksListener: CompletionCallbacks,
    private var bufferingPlayerListener: BufferingPlayerListener,
    private val teleportBufferingListener: TeleportBufferingListener,
    private var adEventsListener: AdEventsListener,
    private var isFirstStart: Boolean,
    protected var isInPictureInPicture: Boolean,
) : ValvoroTvPlayerApi, RestrictionsListener, ValvoroTvPlayerLifecycleBehaviour, AdPlayer, CoroutineScope {

    companion object {
        private const val TAG = "ValvoroTVPlayer"
        const val ERROR_MESSAGE_AD_NULL_OR_EMPTY_URL = "Vast url is null or empty"
        /**
         * Milliseconds. The main video's onError moves lastFailureTimestamp forward only when more
         * than this gap has passed since the stored value. For example, failures at T, T+4 s and
         * T+12 s store T and then T+12 s.
         */
        const val COUNT_GAP = 10_000L
    }

    /**
     * Both resolvers are built in start() from the source's mustache and bracket params. The
     * metadata listener calls adBracketResolver, so start() must run before any stream frame
     * arrives.
     */
    protected lateinit var adBracketResolver: AdBracketsResolver
    protected lateinit var adMustacheResolver: AdMustacheResolver

    /**
     * Set false by setupMidRollTimeoutTimer and true once adMidrollTimeout has elapsed. Mid-roll
     * injection is only tried while it is true.
     */
    private var canShowMidRoll: Boolean = false
    protected var epgProvider: EpgProvider? = null
    /**
     * True when the restriction or geo replacement stream is missing or has failed. startMainVideo
     * reads it to re-enable the stream surface that startDefaultBlackout hid.
     */
    private var isNeedDefaultBlackout: Boolean = false
    /**
     * Written through start() and setHiddenState, and read in the presenter's onStart callbacks to
     * decide whether to pause right away.
     */
    @Volatile
    protected var isPlayerHidden: Boolean = false
    protected var isPlayerReleased: Boolean = false
    private var lastFailureTimestamp: Long = 0
    /**
     * Wall-clock time of the last pause from the panel. Zero means no pause is pending, and it is
     * reset to zero when a pause-roll slot is tried.
     */
    private var lastPauseTimestamp: Long = 0
    /**
     * Last exception seen by the main video's onError. trackMainContentError attaches it to every
     * main-content error report; it is null if no failure has happened.
     */
    private var lastStreamException: Exception? = null
    private var mHeartbeatTracker: HeartbeatTracker? = null
    protected var mMainVideoPlaybackCompleted: Boolean = false
    private var mVideoPanelPresenter: VideoPanelPresenter? = null
    protected lateinit var playerDataSource: PlayerDataSource
    private var restrictionsResolver: RestrictionsResolver? = null
    /**
     * Millisecond mark set in start(); getSummaryWatchTime measures elapsed time from it.
     */
    private var summaryWatchTime: Long = 0
    /**
     * Counts updateTime callbacks from the main video presenter, not milliseconds.
     * getTimeFromStartWatching returns this count.
     */
    private var timeUnpausedWatching: Int = 0
    internal var tvisSDK: TvisSDK? = null
    protected var valvoroStatisticTracker: ValvoroStatisticTracker? = null

    /**
     * No-op defaults, so every listener call works before a caller registers its own listener.
     */
    private var onFullScreenChangeListener: OnFullScreenChangeListener = OnFullScreenChangeListener { }
    private var onVisibilityChangeListener: OnVisibilityChangeListener = OnVisibilityChangeListener { }
    private var onSeekAllowedChangeListener: ValvoroTvPlayerApi.OnSeekAllowedChangeListener = ValvoroTvPlayerApi.OnSeekAllowedChangeListener { }
    private var onQualityChangeListener: OnQualityChangeListener = OnQualityChangeListener.Empty
    private var onChromeCastStateChangedListener: ValvoroTVPlayer.OnChromeCastStateChangedListener =
        object : ValvoroTVPlayer.OnChromeCastStateChangedListener {
            override fun onStateChanged(state: VideoPlayer.State) {
            }
        }
    private var externalPlayerStateListener: OnStateChangedListener = OnStateChangedListener.Empty

    /**
     * The stored choice is re-applied to the player on PREPARED, once setOnStateChangedListener
     * has been called, and after every resolution or bitrate cap change.
     */
    internal var selectedQuality: Quality = Quality.Auto
    internal var mVideoPlayer: VideoPlayer? = null
    /**
     * The schedule refresh coroutine replaces this list wholesale rather than mutating it, so the
     * mid-roll check reads either the old list or the new one.
     */
    private var mAdInjections: List<AdInjection> = ArrayList()

    protected var needToShowProgressBar: Boolean = true

    /**
     * End timestamp of the last injection a mid-roll was tried for. The initial -1 lets the first
     * matching injection through; after that, frames must be past this value.
     */
    private var lastAdInjectionTimestamp: Long = -1L

    /**
     * Only a change from true to false acts: it launches stopAdIfNeed on the Main dispatcher,
     * because the schedule coroutine also calls this setter from IO. Turning the flag back on
     * starts nothing.
     */
    protected var isLinearAdvertisementAllowed: Boolean = true
        set(isAllowed) {
            if (isAllowed.not() && isAllowed != field) {
                launch(Dispatchers.Main) {
                    stopAdIfNeed()
                }
            }
            field = isAllowed
        }

    /**
     * Any change calls startTvisServiceIfNeed or stopTvisService on the calling thread, which can
     * be the IO schedule coroutine. The call runs before the field stores the new value, so code
     * it reaches still reads the old one.
     */
    protected var isTvisAllowed: Boolean = true
        set(isAllowed) {
            if (isAllowed != field) {
                if (isAllowed) {
                    startTvisServiceIfNeed()
                } else {
                    stopTvisService()
                }
            }
            field = isAllowed
        }

    /**
     * Creates the player with listeners that feed the tracker and the panel.
     * setOnStateChangedListener later installs a replacement state listener that also re-applies
     * quality on PREPARED.
     */
    init {
        mVideoPlayer = VideoPlayer(mUserAgent).apply {
            // Null states are dropped. Other states go to the cast listener, the external listener
            // and the tracker, in that order.
            setOnStateChangedListener { state ->
                state ?: return@setOnStateChangedListener
                onChromeCastStateChangedListener.onStateChanged(state)
                externalPlayerStateListener.onStateChanged(state)
                updateTrackerState(state)
            }
            // When buffering starts, the panel spinner is shown and both buffering listeners are
            // told. When it ends, the spinner is hidden and only bufferingPlayerListener is told;
            // the teleport listener gets no end call here.
            setOnBufferingChangedListener {
                setTrackerToBufferingState(it)
                if (it) {
                    mVideoPanel.showLoading()
                    bufferingPlayerListener.bufferingStart()
                    teleportBufferingListener.bufferingStarted()
                } else {
                    mVideoPanel.hideLoading()
                    bufferingPlayerListener.bufferingEnd()
                }
            }
            setInternalOnSubtitlesChangedListener {
                putSubtitlesFlagIntoTracker(it)
            }
        }
    }

    /**
     * Maps a player state to a tracker timer phase. The isFirstStart branch must stay first:
     * PREPARED or PREPARING before the first play or ad counts as init-before-stream, and later
     * ones count as initial buffering. GEO_BLOCKED is timed as main content, and any state without
     * a branch clears the tracker phase.
     */
    private fun updateTrackerState(state: VideoPlayer.State) {
        when {
            isFirstStart && (state == VideoPlayer.State.PREPARED || state == VideoPlayer.State.PREPARING) ->
                setTrackerToInitBeforeStreamStart()

            state == VideoPlayer.State.PREPARED || state == VideoPlayer.State.PREPARING ->
                setTrackerToInitialBuffering()

            state == VideoPlayer.State.ADVERT -> setTrackerToAdState()
            state == VideoPlayer.State.PAUSED -> setTrackerToPausedState()
            state == VideoPlayer.State.RESTRICTION -> setTrackerToBlackoutState()
            state == VideoPlayer.State.STARTED || state == VideoPlayer.State.GEO_BLOCKED -> setTrackerToMainContentState()
            else -> setTrackerClearState()
        }
    }

    /**
     * Entry point for a source. Call it before any method that reads playerDataSource or the
     * lateinit resolvers.
     */
    override fun start(
        playerDataSource: PlayerDataSource,
        isPlayerHidden: Boolean,
        valvoroStatisticTracker: ValvoroStatisticTracker?,
        epgProvider: EpgProvider?,
    ) {
        this.isPlayerHidden = isPlayerHidden
        this.epgProvider = epgProvider

        needToShowProgressBar = playerDataSource.needToShowProgressBar
        this.playerDataSource = playerDataSource
        adMustacheResolver = AdMustacheResolver(epgProvider, playerDataSource.mustacheParams)
        adBracketResolver = AdBracketsResolver(playerDataSource.bracketParams)
        this.valvoroStatisticTracker = valvoroStatisticTracker
        // The heartbeat tracker wraps the same statistic tracker, which may be null.
        this.mHeartbeatTracker = HeartbeatTracker(valvoroStatisticTracker)
        trackInitPlayerComplete()
        // The watch-time start is stamped before the geo check, so getSummaryWatchTime counts from
        // here even when playback is blocked.
        presetStartWatchingTime()

        // A geo-blocked source returns here. It gets no ad schedule, no restriction observing, no
        // pre-roll, no mid-roll timer, no stream info and no tvis start.
        if (isGeoBlocked(playerDataSource)) {
            showGeoBlock()
            return
        }

        // Clears injections left from any earlier source before the refresh loop fills the list.
        if (playerDataSource.isUsingAdInjections) {
            mAdInjections = ArrayList(0)
            setupAdScheduleUpdate(playerDataSource.adScheduleRefreshPeriod)
        }

        setupRestrictionObserve(playerDataSource)

        // When the EPG reports a current ad list, only entries of type "ad_position" with position
        // "preroll" prepare pre-rolls. Each such entry overwrites the flag, so the last one
        // decides, and with no such entry no slot is started. Without an EPG list, the source's
        // own preRollUrls are used.
        val currentAd: List<AdPositionEntry?>? = epgProvider?.currentAd
        val needToStartPrerollSlot = if (currentAd != null) {
            currentAd.filterNotNull()
                .filter {
                    it.type == "ad_position"
                }.let { currentAdPositions ->
                    var needTransportPrerollSlot = false
                    currentAdPositions.forEach {
                        val sourceAdList = it.ads.mapNotNull { sourceAd -> sourceAd?.toAdObject() }
                        when (it.position) {
                            "preroll" -> {
                                needTransportPrerollSlot = preparePreRolls(sourceAdList)
                            }
                        }
                    }
                    needTransportPrerollSlot
                }
        } else {
            preparePreRolls(playerDataSource.preRollUrls)
        }

        // The metadata listener is installed before the main video starts, so the first timestamps
        // reach the tracker and the mid-roll check.
        setupMetadataListener(playerDataSource.isUsingAdInjections)

        // The main video is set up before the pre-roll slot is requested; tryShowPreRollSlot only
        // notifies the completion listener.
        showMainVideo(
            autoPlayback = playerDataSource.isAutoPlaybackMainVideo,
            needNewPlayerInstance = false,
        )

        // A slot needs all three conditions: a prepared pre-roll, ads allowed by the current EPG
        // program, and the source flag.
        if (needToStartPrerollSlot && isAdsAllowedFromEpg() && playerDataSource.needToShowPreRollSlot) {
            tryShowPreRollSlot()
        }

        setupMidRollTimeoutTimer()

        putStreamFormatIntoTrackers(playingVideoFormat)

        // Works out the stream host and path for the tracker. If the URL has a "cdn" query
        // parameter, the host of that parameter's URL is used; otherwise the stream's own host is
        // used, or an empty string. Any parse failure, such as a cdn value that is not a valid
        // URL, is logged and also skips reporting the path.
        try {
            val uri = Uri.parse(playerDataSource.sourceInfo.videoUrl.raw)

            if (uri.queryParameterNames.contains("cdn")) {
                val host = URL(uri.getQueryParameter("cdn")).host
                putCdnDomainIntoTrackers(host)
            } else {
                putCdnDomainIntoTrackers(uri.host ?: "")
            }

            val streamPath = uri.path ?: ""
            putStreamPathIntoTrackers(streamPath)
        } catch (exception: Exception) {
            Loggi.e("CANNOT_PARSE_STREAM_URL", exception)
        }

        startTvisServiceIfNeed()
    }

    /**
     * Polls on IO until stop() cancels the scope's children. Each pass replaces the injection list
     * and both allow flags, then waits adScheduleRefreshPeriod ms. A missing repository gives an
     * empty schedule, and a null injection list becomes an empty one.
     */
    private fun setupAdScheduleUpdate(adScheduleRefreshPeriod: Long) {
        launch(Dispatchers.IO) {
            while (isActive) {
                val adInjectSchedule = playerDataSource.advertInjectionsRepository?.schedule() ?: AdInjectSchedule.emptyAdInjectSchedule()

                mAdInjections = adInjectSchedule.adInjections ?: ArrayList()
                isLinearAdvertisementAllowed = adInjectSchedule.linearAdvertisementAllowed
                isTvisAllowed = adInjectSchedule.tvisAllowed

                delay(adScheduleRefreshPeriod)
            }
        }
    }

    /**
     * A missing EPG provider or program falls back to Program.emptyProgram(), so the answer then
     * depends on that empty program's isAdvertsAllowed.
     */
    protected fun isAdsAllowedFromEpg(): Boolean {
        val program = epgProvider?.currentProgram ?: Program.emptyProgram()
        Loggi.w("CURRENT_PROGRAM", program.toString())

        if (!program.isAdvertsAllowed) {
            Loggi.w("EPG_ADVERTISMENT is disabled, skip ads")
        }
        return program.isAdvertsAllowed
    }

    /**
     * Restriction observing starts only when the config data is valid. Otherwise
     * restrictionsResolver stays null, and every later start, stop and timestamp call is skipped
     * by the null checks.
     */
    private fun setupRestrictionObserve(playerDataSource: PlayerDataSource) {
        if (playerDataSource.isValidRestrictionApiConfigData) {
            Loggi.w("RESTRICTIONS_IS_CONFIGURED ", "Try to start to observe restrictions")
            restrictionsResolver = RestrictionsResolver(
                restrictionsListener = this,
                restrictionsRefreshPeriod = playerDataSource.restrictionsApiInfo.restrictionsRefreshPeriod,
                restrictionsRepository = playerDataSource.restrictionsRepository,
                geoData = playerDataSource.geoInfo,
            )
            restrictionsResolver?.startObserveRestrictions()
        } else {
            Loggi.w("RESTRICTIONS_IS_NOT_CONFIGURED ", "Restrictions api config is not valid")
        }
    }

    /**
     * Blocked when an allowed list exists and lacks the country, or when the forbidden list
     * contains it. With country "DE": allowed [] and forbidden [] is not blocked; allowed ["FR"]
     * is blocked; allowed [] with forbidden ["DE"] is blocked; allowed ["DE"] with forbidden
     * ["DE"] is also blocked.
     */
    private fun isGeoBlocked(playerDataSource: PlayerDataSource): Boolean {
        val geoData = playerDataSource.geoInfo.country

        val geoBlockedDataAllowedCountries = playerDataSource.geoBlockApiInfo.allowedCountries
        val geoBlockedDataForbiddenCountries = playerDataSource.geoBlockApiInfo.forbiddenCountries

        val isAllowedCountriesContainsGeoDataCountry: Boolean = geoBlockedDataAllowedCountries.isEmpty() || geoBlockedDataAllowedCountries.any { it == geoData }
        val isForbiddenCountriesNotContainGeoDataCountry: Boolean = geoBlockedDataForbiddenCountries.any { it == geoData }.not()

        return isAllowedCountriesContainsGeoDataCountry.not() || isForbiddenCountriesNotContainGeoDataCountry.not()
    }

    /**
     * Runs on the Main scope. Each call launches its own delay, and the flag turns true
     * adMidrollTimeout ms after the call unless stop() cancels the coroutine first.
     */
    protected fun setupMidRollTimeoutTimer() {
        canShowMidRoll = false
        launch {
            delay(playerDataSource.adMidrollTimeout)
            canShowMidRoll = true
        }
    }

    private fun startRestrictionObserve() {
        restrictionsResolver?.startObserveRestrictions()
    }

    private fun stopRestrictionObserve() {
        restrictionsResolver?.stopObserveRestrictions()
    }

    private fun putTimestampIntoRestrictionObserver(timestamp: Long) {
        restrictionsResolver?.setStreamTimeStamp(timestamp)
    }

    /**
     * For each stream timestamp, the raw value goes to the bracket resolver. The orbit-corrected
     * value goes to the tracker, tvisSDK, the restriction resolver and the mid-roll check. Bitrate
     * is divided by 1000 in integer math, so 2_500_700 becomes 2500.
     */
    private fun setupMetadataListener(isUsingAdInjections: Boolean) {
        mVideoPlayer?.setOnMetadataChangeListener { timestamp ->
            val broadcastTimestampMs = orbitCorrection(timestamp)

            putTimestampIntoTracker(broadcastTimestampMs)
            mVideoPlayer?.let {
                putBitrateIntoTracker(it.getBitrate() / 1000)
            }
            // The DRM scheme and the has-DRM flag are re-sent on every timestamp whenever drmInfo
            // carries a scheme.
            playerDataSource.drmInfo?.drmScheme?.let {
                putDrmSystemIntoTracker(it)
            }
            adBracketResolver.setFrameTimestamp(timestamp)
            tvisSDK?.setStreamTimestamp(broadcastTimestampMs)
            putTimestampIntoRestrictionObserver(timestamp = broadcastTimestampMs)
            checkTimestampAndStartMidRollIfNeed(broadcastTimestampMs, isUsingAdInjections)
        }
    }

    /**
     * A zero timestamp never triggers injection. Mid-rolls also need the timeout to have passed
     * and the source to use injections.
     */
    private fun checkTimestampAndStartMidRollIfNeed(broadcastTimestampMs: Long, isUsingAdInjections: Boolean) {
        if ((broadcastTimestampMs != 0L) && canShowMidRoll && isUsingAdInjections) {
            tryInjectAd(broadcastTimestampMs, mAdInjections)
        }
    }

    /**
     * Adds the source's timestampDelta; for example, 50_000 with a delta of -3_000 gives 47_000.
     */
    private fun orbitCorrection(timeStamp: Long): Long {
        return timeStamp + playerDataSource.sourceInfo.timestampDelta
    }

    protected fun trackCreativeRequest(placementType: AdType) {
        valvoroStatisticTracker?.creativeRequest(placementType)
    }

    protected suspend fun measureAdLoadingTime(payload: suspend () -> Unit) {
        valvoroStatisticTracker?.measureAdLoadingTime(payload)
    }

    private fun trackInitPlayerComplete() {
        valvoroStatisticTracker?.playerInitComplete()
    }

    protected fun trackCreativeEnd(placementType: AdType) {
        valvoroStatisticTracker?.creativeEnd(placementType)
    }

    protected fun trackAdSlotComplete(placementType: AdType) {
        valvoroStatisticTracker?.adSlotEnd(placementType)
    }

    protected fun trackAdvertClick(placementType: AdType) {
        valvoroStatisticTracker?.advertClick(placementType)
    }

    protected fun trackCreativeError(
        placementType: AdType,
        error: Throwable,
    ) {
        valvoroStatisticTracker?.creativeError(placementType, error)
    }

    /**
     * Attaches the last stream exception stored by onError, or null if none has been seen.
     */
    fun trackMainContentError(
        message: String?,
        individualErrorCode: String?,
        errorId: ErrorId?,
    ) {
        valvoroStatisticTracker?.mainContentError(message, lastStreamException, individualErrorCode, errorId)
    }

    private fun trackMainContentPauseStart() {
        valvoroStatisticTracker?.mainContentPauseStart()
    }

    private fun trackMainContentPauseEnd() {
        valvoroStatisticTracker?.mainContentPauseEnd()
    }

    /**
     * Main-content end is reported only from the STARTED, RESTRICTION or GEO_BLOCKED states. The
     * pause handlers pass false so heartbeats keep running while paused.
     */
    protected fun ifNeedTrackMainContentEnd(needToStopHeartbeats: Boolean = true) {
        if (state == VideoPlayer.State.STARTED || state == VideoPlayer.State.RESTRICTION || state == VideoPlayer.State.GEO_BLOCKED) {
            if (needToStopHeartbeats) {
                stopHeartbeat()
            }
            valvoroStatisticTracker?.mainContentEnd()
        }
    }

    protected fun trackCreativeSkip(placementType: AdType) {
        valvoroStatisticTracker?.creativeSkip(placementType)
    }

    protected fun trackCreativeStart(placementType: AdType) {
        valvoroStatisticTracker?.creativeStart(placementType)
    }

    private fun trackBlackoutStart() {
        valvoroStatisticTracker?.blackoutStart()
    }

    /**
     * The body runs once. Clearing isFirstStart also moves later PREPARED and PREPARING states to
     * the initial-buffering phase in updateTrackerState.
     */
    protected fun trackFirstPlayOrAdIfNeed() {
        if (isFirstStart) {
            isFirstStart = false
            completionCallbacksListener.onFirstPlayOrAdTracked()
            valvoroStatisticTracker?.firstPlayOrAd()
        }
    }

    private fun streamFail(exception: Exception) {
        valvoroStatisticTracker?.streamFail(exception)
    }

    private fun putTimestampIntoTracker(currentTimestamp: Long) {
        valvoroStatisticTracker?.setActualTimestamp(currentTimestamp)
    }

    private fun putBitrateIntoTracker(bitrate: Int) {
        valvoroStatisticTracker?.setBitrate(bitrate)
    }

    private fun putDrmSystemIntoTracker(system: String) {
        valvoroStatisticTracker?.setDrmSystem(system)
        valvoroStatisticTracker?.hasDrm(true)
    }

    private fun putSubtitlesFlagIntoTracker(isSubtitlesEnabled: Boolean) {
        valvoroStatisticTracker?.setSubtitlesEnabled(isSubtitlesEnabled)
    }

    private fun putStreamFormatIntoTrackers(streamFormat: String) {
        valvoroStatisticTracker?.setStreamFormat(streamFormat)
    }

    private fun putCdnDomainIntoTrackers(cdnDomain: String) {
        valvoroStatisticTracker?.setCdnDomain(cdnDomain)
    }

    private fun putStreamPathIntoTrackers(streamPath: String) {
        valvoroStatisticTracker?.setStreamPath(streamPath)
    }

    protected fun stopHeartbeat() {
        mHeartbeatTracker?.stopHeartbeat()
    }

    protected fun stopHeartbeatTns() {
        mHeartbeatTracker?.stopHeartbeatTns()
    }

    /**
     * The main heartbeat and the Tns heartbeat are started and stopped separately; the plural
     * helpers do both, Tns first.
     */
    private fun stopHeartbeats() {
        mHeartbeatTracker?.stopHeartbeatTns()
        mHeartbeatTracker?.stopHeartbeat()
    }

    private fun startHeartbeat() {
        mHeartbeatTracker?.startHeartbeat()
    }

    protected fun startHeartbeatTns() {
        mHeartbeatTracker?.startHeartbeatTns()
    }

    protected fun startHeartbeats() {
        mHeartbeatTracker?.startHeartbeatTns()
        mHeartbeatTracker?.startHeartbeat()
    }

    /**
     * Each tracker phase setter goes through trackerTimerStateChanger and does nothing when either
     * the tracker or its changer is null.
     */
    private fun setTrackerToInitBeforeStreamStart() {
        valvoroStatisticTracker?.trackerTimerStateChanger?.onPlayerInitBeforeStreamStart()
    }

    private fun setTrackerToInitialBuffering() {
        valvoroStatisticTracker?.trackerTimerStateChanger?.onInitialBuffering()
    }

    private fun setTrackerToAdState() {
        valvoroStatisticTracker?.trackerTimerStateChanger?.onAdStarted()
    }

    private fun setTrackerToMainContentState() {
        valvoroStatisticTracker?.trackerTimerStateChanger?.onMainContentStarted()
    }

    private fun setTrackerToPausedState() {
        valvoroStatisticTracker?.trackerTimerStateChanger?.onPaused()
    }

    private fun setTrackerToBlackoutState() {
        valvoroStatisticTracker?.trackerTimerStateChanger?.onBlackoutStarted()
    }

    private fun setTrackerToBufferingState(isBuffering: Boolean) {
        valvoroStatisticTracker?.trackerTimerStateChanger?.onBuffering(isBuffering)
    }

    private fun setTrackerClearState() {
        valvoroStatisticTracker?.trackerTimerStateChanger?.onClear()
    }

    private fun setTrackerOnBackground() {
        valvoroStatisticTracker?.trackerTimerStateChanger?.onGoToBackground()
    }

    private fun setTrackerOnResume() {
        valvoroStatisticTracker?.trackerTimerStateChanger?.onResume()
    }

    protected fun setStartMidRollSlotTime(startMidRollSlotTime: Long) {
        valvoroStatisticTracker?.setStartMidRollSlotTime(startMidRollSlotTime)
    }

    protected fun clearMidRollSlotTime() {
        valvoroStatisticTracker?.clearMidRollSlotTime()
    }

    /**
     * From ADVERT or PAUSED, the player restarts and a play click is reported; in any other state
     * only the main heartbeat starts. The Tns heartbeat starts in every case.
     */
    override fun resume() {
        if (state == VideoPlayer.State.ADVERT || state == VideoPlayer.State.PAUSED) {
            mVideoPlayer?.start()
            completionCallbacksListener.onPlayClick()
        } else {
            startHeartbeat()
        }
        startHeartbeatTns()
    }

    /**
     * Only a playing, preparing or prepared player is paused; other states, including ADVERT, are
     * left as they are.
     */
    override fun pause() {
        val playerState = mVideoPlayer?.currentState
        if (playerState == VideoPlayer.State.STARTED ||
            playerState == VideoPlayer.State.PREPARING ||
            playerState == VideoPlayer.State.PREPARED
        ) {
            mVideoPlayer?.pause()
            completionCallbacksListener.onPauseClick()
        }
    }

    /**
     * Tears down in order. The tracker phase is cleared before the tracker is released, and the
     * player is marked STOPPED before its display is detached and it is released; the ad managers
     * go next. Listeners are swapped for Empty ones so late callbacks reach nothing. Only child
     * coroutines are cancelled, and the SupervisorJob itself stays active.
     */
    override fun stop() {
        setTrackerClearState()
        restrictionsResolver?.stopObserveRestrictions()
        restrictionsResolver = null

        mHeartbeatTracker?.stopHeartbeats()
        mHeartbeatTracker = null

        valvoroStatisticTracker?.releaseTracker()
        valvoroStatisticTracker = null

        mVideoPlayer?.setState(VideoPlayer.State.STOPPED)
        mVideoPlayer?.setDisplay(null)
        mVideoPlayer?.release()

        mVideoPanelPresenter?.stop()
        releaseAdManagers()
        isPlayerReleased = true

        bufferingPlayerListener = BufferingPlayerListener.Empty
        externalPlayerStateListener = OnStateChangedListener.Empty

        tvisSDK?.cancel()

        coroutineContext.cancelChildren()
    }

    override fun setDisplay(surfaceHolder: StyledPlayerView) {
        mVideoPlayer?.setDisplay(surfaceHolder)
    }

    override fun setVolumeEnabled(enabled: Boolean) {
        if (enabled) {
            mVideoPlayer?.restoreVolume()
        } else {
            mVideoPlayer?.muteVolume()
        }
    }

    override fun seekTo(position: Long) {
        mVideoPlayer?.seekTo(position)
    }

    /**
     * These getters return -1 when no player exists; getTotalBufferedDuration returns 0 and
     * getState returns NULL instead.
     */
    override fun getCurrentPlaybackPosition(): Long {
        return mVideoPlayer?.getCurrentPosition() ?: -1
    }

    override fun getCurrentWindowIndex(): Int {
        return mVideoPlayer?.getCurrentWindowIndex() ?: -1
    }

    override fun getState(): VideoPlayer.State? {
        return mVideoPlayer?.currentState ?: VideoPlayer.State.NULL
    }

    override fun getCurrentTime(): Date {
        return TimeUtils.getUTCdatetimeAsDate()
    }

    override fun getDuration(): Long {
        return mVideoPlayer?.getDuration() ?: -1
    }

    /**
     * A missing player yields null, which is not equal to 0f, so the state reads ENABLED.
     */
    override fun getVolumeState(): VolumeState {
        return if (mVideoPlayer?.getVolume() != 0f) VolumeState.ENABLED else VolumeState.MUTED
    }

    /**
     * The quality listener hears the new value before the player applies it. The return value is
     * the player's result, or false when there is no player.
     */
    override fun setQuality(quality: Quality): Boolean {
        this.selectedQuality = quality
        onQualityChangeListener.onQualityChange(quality)
        return updatePlayerQuality()
    }

    private fun updatePlayerQuality() = mVideoPlayer?.selectQuality(selectedQuality) ?: false

    override fun enableSubtitles(subtitles: Subtitle?): Boolean {
        return mVideoPlayer?.enableSubtitles(subtitles) ?: false
    }

    override fun disableSubtitles(): Boolean {
        return mVideoPlayer?.disableSubtitles() ?: false
    }

    override fun getQuality(): Quality {
        return selectedQuality
    }

    /**
     * Replaces the init-time state listener with one that also re-applies selectedQuality on
     * PREPARED, then calls the stored external listener.
     */
    override fun setOnStateChangedListener(listener: OnStateChangedListener) {
        externalPlayerStateListener = listener
        mVideoPlayer?.setOnStateChangedListener { state ->
            state ?: return@setOnStateChangedListener
            when (state) {
                VideoPlayer.State.PREPARED -> updatePlayerQuality()
                else -> Unit
            }
            onChromeCastStateChangedListener.onStateChanged(state)
            externalPlayerStateListener.onStateChanged(state)
            updateTrackerState(state)
        }
    }

    override fun setOnVolumeChangedListener(listener: VideoPlayer.OnVolumeChangedListener) {
        mVideoPlayer?.setOnVolumeChangedListener(listener)
    }

    override fun setToolbarListener(listener: ValvoroPlayerToolbarListener) {
        mVideoPanel.setToolbarControl(listener)
    }

    /**
     * Goes straight to VideoPlayer's setter, the same one init used to drive the loading spinner
     * and the buffering listeners.
     */
    override fun setOnBufferingChangedListener(listener: OnBufferingChangedListener) {
        mVideoPlayer?.setOnBufferingChangedListener(listener)
    }

    override fun setCallbacksListener(listener: PlayerCallbacks) {
        mVideoPlayer?.setCallbacksListener(listener)
    }

    /**
     * Uses the same VideoPlayer setter that setupMetadataListener uses to receive stream
     * timestamps.
     */
    override fun setOnMetadataChangeListener(listener: OnMetadataChangeListener) {
        mVideoPlayer?.setOnMetadataChangeListener(listener)
    }

    override fun setOnDurationChangeListener(listener: OnDurationChangeListener) {
        mVideoPlayer?.setOnDurationChangeListener(listener)
    }

    override fun setOnSeekingListener(listener: OnSeekingListener) {
        mVideoPlayer?.setOnSeekingListener(listener)
    }

    override fun setOnErrorListener(listener: VideoPlayer.OnErrorListener) {
        mVideoPlayer?.setOnErrorListener(listener)
    }

    override fun setOnQualityChangeListener(listener: OnQualityChangeListener?) {
        onQualityChangeListener = listener ?: OnQualityChangeListener.Empty
    }

    override fun setOnFetchAvailableQualitiesListener(listener: VideoPlayer.OnFetchAvailableQualitiesListener?) {
        mVideoPlayer?.setOnFetchAvailableQualitiesListener(listener)
    }

    override fun setOnCaptionsChangeListener(listener: OnSubtitlesChangeListener) {
        mVideoPlayer?.setOnCaptionsChangeListener(listener)
    }

    override fun setOnSubtitlesAvailableListener(listener: OnSubtitlesAvailableListener?) {
        mVideoPlayer?.setOnSubtitlesAvailableListener(listener)
    }

    override fun setOnSkipNextListener(listener: OnSkipNextListener) {
        mVideoPlayer?.setOnSkipNextListener(listener)
    }

    override fun setOnSkipPreviousListener(listener: OnSkipPreviousListener) {
        mVideoPlayer?.setOnSkipPreviousListener(listener)
    }

    override fun setOnFullScreenChangeListener(listener: OnFullScreenChangeListener) {
        onFullScreenChangeListener = listener
    }

    override fun setOnSeekAllowedChangeListener(listener: ValvoroTvPlayerApi.OnSeekAllowedChangeListener) {
        onSeekAllowedChangeListener = listener
    }

    override fun setOnVisibilityChangeListener(listener: OnVisibilityChangeListener) {
        onVisibilityChangeListener = listener
    }

    override fun setBufferingPlayerListener(bufferingPlayerListener: BufferingPlayerListener) {
        this.bufferingPlayerListener = bufferingPlayerListener
    }

    override fun setAdEventsListener(adEventsListener: AdEventsListener) {
        this.adEventsListener = adEventsListener
    }

    fun setOnChromeCastStateAvailableListener(listener: ValvoroTVPlayer.OnChromeCastStateChangedListener) {
        onChromeCastStateChangedListener = listener
    }

    /**
     * Builds a fresh VideoPanelPresenter on each call and starts it with the source, the saved
     * playback position and the DRM info. Its callbacks route UI and playback events to the
     * trackers and the completion listener. It is called from start(), from the play-click path
     * and from startMainVideo after a restriction.
     */
    override fun showMainVideo(autoPlayback: Boolean, needNewPlayerInstance: Boolean) {
        Loggi.d(TAG, "show main video")

        completionCallbacksListener.onStartMainVideo()

        mVideoPanelPresenter = VideoPanelPresenter(mVideoPanel, mVideoPlayer)
        mVideoPanelPresenter?.start(
            valvoroSDK = ValvoroSDK.getInstance(),
            source = playerDataSource.sourceInfo,
            startPosition = playerDataSource.videoPlaybackPosition,
            autoPlayback = autoPlayback,
            callbacks = object : VideoPanelPresenter.Callbacks {

                override fun onMute(isMute: Boolean) {
                    completionCallbacksListener.onMute(isMute)
                }

                // If the pause lasted longer than pauseRollDelay, a pause-roll slot is tried
                // instead of resuming. Otherwise showMainVideo runs again with autoplay, creating
                // a new presenter on the same player.
                override fun onPlayClick() {
                    completionCallbacksListener.onPlayClick()
                    mHeartbeatTracker?.sendSingleHeartbeatTns()
                    trackMainContentPauseEnd()
                    if (isNeedTryShowPauseRoll(lastPauseTimestamp) && isAdsAllowedFromEpg()) {
                        lastPauseTimestamp = 0
                        tryShowPauseRollSlot()
                    } else {
                        showMainVideo(
                            autoPlayback = true,
                            needNewPlayerInstance = false,
                        )
                    }
                }

                // Stores the pause time that onPlayClick compares against pauseRollDelay.
                // Heartbeats keep running while paused.
                override fun onPauseClick() {
                    completionCallbacksListener.onPauseClick()
                    mHeartbeatTracker?.sendSingleHeartbeatTns()
                    trackMainContentPauseStart()
                    ifNeedTrackMainContentEnd(needToStopHeartbeats = false)
                    lastPauseTimestamp = System.currentTimeMillis()
                    completionCallbacksListener.onPauseClick()
                }

                override fun onStopClick() {
                    ifNeedTrackMainContentEnd()
                    completionCallbacksListener.onStopClick()
                }

                override fun onNextClick() {
                    completionCallbacksListener.onNextClick()
                }

                override fun onPreviousClick() {
                    completionCallbacksListener.onPreviousClick()
                }

                override fun onSeek(seekToMs: Int) {
                    completionCallbacksListener.onSeek(seekToMs)
                }

                override fun onQualityClick() {
                    completionCallbacksListener.onQualityClick()
                }

                override fun onSubtitlesClick() {
                    completionCallbacksListener.onSubtitlesClick()
                }

                override fun showQualityControl() {
                    completionCallbacksListener.showQualityControl()
                }

                override fun onInitBufferingStart() {
                    bufferingPlayerListener.initBufferingStart()
                }

                override fun onInitBufferingEnd() {
                    bufferingPlayerListener.initBufferingEnd()
                }

                // Heartbeats start unless the player is hidden, not in picture-in-picture and not
                // allowed to play in background; in that case it is paused at once. For example,
                // hidden true with PiP false and background false pauses, while PiP or background
                // true keeps playing. Either way, the first play is tracked.
                override fun onStart() {
                    if (!(isPlayerHidden && !isInPictureInPicture && !playerDataSource.isPlayingInBackground)) {
                        startHeartbeats()
                    } else {
                        mVideoPlayer?.pause()
                    }
                    trackFirstPlayOrAdIfNeed()
                }

                override fun onPauseAfterStart() {
                    trackFirstPlayOrAdIfNeed()
                }

                // Counts calls only; the position and duration values are ignored.
                override fun updateTime(positionMs: Int, durationMs: Int) {
                    timeUnpausedWatching++
                }

                override fun updateSkipTime(positionMs: Int, delayMs: Int) {
                }

                override fun updateMuteState(isMuted: Boolean) {
                    Loggi.d(TAG, "mute in video=$isMuted")
                }

                // Sets mMainVideoPlaybackCompleted after reporting the end and notifying the
                // listener.
                override fun onCompletion() {
                    ifNeedTrackMainContentEnd()
                    completionCallbacksListener.onMainVideoPlaybackCompleted()
                    mMainVideoPlaybackCompleted = true
                }

                override fun updateBufferingInfo(bufferingPercent: Int) {}

                // Forwards the presenter's timestamp together with the source's timeZoneDelta.
                override fun onTimeLineChanged(timestamp: Long) {
                    completionCallbacksListener.onTimeLineChanged(timestamp, playerDataSource.sourceInfo.timeZoneDelta)
                }

                // Every failure is reported to the tracker and stored for trackMainContentError.
                // Main-content end is reported only when the state is no longer STARTED.
                override fun onError(ex: Exception) {
                    streamFail(ex)
                    lastStreamException = ex
                    completionCallbacksListener.onMainVideoPlaybackError()
                    if (state != VideoPlayer.State.STARTED) {
                        ifNeedTrackMainContentEnd()
                    }

                    if (System.currentTimeMillis() - lastFailureTimestamp > COUNT_GAP) {
                        lastFailureTimestamp = System.currentTimeMillis()
                    }
                }
            },
            drmInfo = playerDataSource.drmInfo,
            needNewPlayerInstance = needNewPlayerInstance,
            loadControlsProperties = playerDataSource.loadControlsProperties,
        )
    }

    /**
     * A pause-roll is due only when a delay and pause-roll URLs are configured, a pause was
     * recorded, and more than pauseRollDelay ms have passed. With a delay of 60_000 and a pause at
     * T, a play at T+90_000 gives true and a play at T+30_000 gives false.
     */
    private fun isNeedTryShowPauseRoll(lastPauseTimestamp: Long): Boolean {
        return playerDataSource.pauseRollDelay != 0L &&
                playerDataSource.pauseRollUrls.isNotEmpty() &&
                lastPauseTimestamp > 0 &&
                System.currentTimeMillis() - lastPauseTimestamp > playerDataSource.pauseRollDelay
    }

    /**
     * Used by the play click on the restriction and geo replacement streams; it starts the main
     * heartbeat only, not Tns.
     */
    private fun playMainVideo() {
        mHeartbeatTracker?.startHeartbeat()
        mVideoPlayer?.start()
    }

    /**
     * Hides the video surface and the panel but keeps the player. The flag tells the completion
     * listener whether to show a progress bar.
     */
    fun disableStreamPlayer(showProgressBar: Boolean) {
        videoContainer.videoSurfaceView?.visibility = View.INVISIBLE
        mVideoPanelPresenter?.hide()
        completionCallbacksListener.onStreamPlayerDisabled(showProgressBar)
    }

    internal fun enableStreamPlayer() {
        videoContainer.videoSurfaceView?.visibility = View.VISIBLE
        mVideoPanelPresenter?.show()
        completionCallbacksListener.onStreamPlayerEnabled()
    }

    override fun tryShowPreRollSlot() {
        completionCallbacksListener.onTryToShowPreRoll()
    }

    internal fun getTotalBufferedDuration(): Long {
        return mVideoPlayer?.getTotalBufferedDuration() ?: 0
    }

    /**
     * Tries a mid-roll once per injection window. The first injection whose hasTime accepts the
     * timestamp gets a slot sized to its remaining time, and its end timestamp then blocks further
     * tries until frames pass it. With start 100_000, duration 30_000 and frame 110_000, passed is
     * 10_000 and 20_000 ms are free. Skipped while in ADVERT or when the EPG forbids ads.
     */
    private fun tryInjectAd(
        broadcastTimestampMs: Long,
        adInjections: List<AdInjection>,
    ) {
        if (adInjections.isEmpty()) {
            return
        }

        if (lastAdInjectionTimestamp < broadcastTimestampMs &&
            state != VideoPlayer.State.ADVERT &&
            isAdsAllowedFromEpg()
        ) {
            adInjections.firstOrNull { it.hasTime(broadcastTimestampMs) }?.let {
                val passedTimeMs = broadcastTimestampMs - it.startTimestampMs
                val freeTimeForAdMs = it.durationMs - passedTimeMs
                tryShowMidRollSlot((freeTimeForAdMs), it.startTimestampMs)
                lastAdInjectionTimestamp = it.endTimestampMs
            }
        }
    }

    protected abstract fun prepareMidRolls(midRollUrls: List<AdObject>)

    protected abstract fun preparePauseRolls(pauseRollUrls: List<AdObject>)

    /**
     * Subclasses prepare the ad list for each slot kind. preparePreRolls returns whether start()
     * should then request a pre-roll slot.
     */
    protected abstract fun preparePreRolls(preRollUrls: List<AdObject>): Boolean

    override fun getTitle(): String {
        return playerDataSource.title
    }

    /**
     * Lower-case name of the video type enum; UNKNOWN gives "unknown". start() sends this value to
     * the tracker.
     */
    override fun getPlayingVideoFormat(): String {
        return playerDataSource.sourceInfo.videoType.name.lowercase()
    }

    override fun getBitrate(): Int = mVideoPlayer?.getBitrate() ?: -1

    /**
     * Bitrate of the selected video track as a Long, or -1 when the player or its properties are
     * missing.
     */
    override fun getCurrentBandwidth(): Long = mVideoPlayer?.getSelectedVideoProperties()?.bitrate?.toLong() ?: -1

    override fun getSteamUrl(): String = playerDataSource.sourceInfo.videoUrl.complete

    override fun getTimeFromStartWatching(): Int = timeUnpausedWatching

    /**
     * Whole seconds since start(), truncated; 125_900 ms gives 125.
     */
    override fun getSummaryWatchTime(): Int {
        return ((System.currentTimeMillis() - summaryWatchTime) / 1000).toInt()
    }

    override fun getVideoId(): Int = playerDataSource.videoId

    private fun presetStartWatchingTime() {
        summaryWatchTime = System.currentTimeMillis()
    }

    /**
     * Called back by the restriction resolver. It flags and tracks the blackout before switching
     * the player to the replacement stream or the default blackout.
     */
    override fun startRestriction() {
        Loggi.d("Try to start restriction")
        valvoroStatisticTracker?.setBlackoutFlag(true)
        trackBlackoutStart()
        showRestriction()
    }

    /**
     * Called when restrictions end. Clears both flags, re-enables the surface if the default
     * blackout hid it, and asks the presenter for a new player instance, because the blackout path
     * may have released the player.
     */
    override fun startMainVideo() {
        valvoroStatisticTracker?.setBlackoutFlag(false)
        valvoroStatisticTracker?.setGeoblockFlag(false)
        Loggi.d("Try to stop restriction")

        completionCallbacksListener.onBlackoutFinish(isNeedDefaultBlackout)
        if (isNeedDefaultBlackout) {
            enableStreamPlayer()
        }
        // isAutoPlaybackMainVideo tells whether the main video should start playing immediately
        showMainVideo(
            autoPlayback = playerDataSource.isAutoPlaybackMainVideo,
            needNewPlayerInstance = true,
        )
    }

    override fun getPlayerState(): VideoPlayer.State? = state

    /**
     * With a replacement URL, loops that stream through a new presenter with no load control
     * properties, and failures fall back to the default blackout. Without one, it hides the
     * stream, adds a centred white notice text to the container and releases the player.
     */
    private fun showGeoBlock() {
        valvoroStatisticTracker?.setGeoblockFlag(true)
        mVideoPlayer?.setState(VideoPlayer.State.GEO_BLOCKED)
        val geoStreamUrl: String? = playerDataSource.geoBlockApiInfo.geoRestrictionsReplacementUrl
        if (geoStreamUrl != null) {
            // Repeat-all keeps the replacement clip playing for as long as the block lasts.
            mVideoPlayer?.setPlayerRepeatable(Player.REPEAT_MODE_ALL)
            val source = SourceInfo(
                videoType = VideoType.UNKNOWN,
                videoUrl = StreamUrl(geoStreamUrl),
                timestampDelta = 0,
                timeZoneDelta = 0,
                type = Int.MAX_VALUE,
            )

            mVideoPanelPresenter = VideoPanelPresenter(mVideoPanel, mVideoPlayer)
            mVideoPanelPresenter?.start(
                valvoroSDK = ValvoroSDK.getInstance(),
                source = source,
                startPosition = PlaybackPosition.getEmptyPlaybackPosition(),
                autoPlayback = true,
                callbacks = object : VideoPanelPresenter.Callbacks {
                    override fun onMute(isMute: Boolean) {
                        completionCallbacksListener.onMute(isMute)
                    }

                    override fun onPlayClick() {
                        completionCallbacksListener.onPlayClick()
                        mHeartbeatTracker?.sendSingleHeartbeatTns()
                        trackMainContentPauseEnd()
                        playMainVideo()
                    }

                    override fun onPauseClick() {
                        completionCallbacksListener.onPauseClick()
                        mHeartbeatTracker?.sendSingleHeartbeatTns()
                        trackMainContentPauseStart()
                        ifNeedTrackMainContentEnd(needToStopHeartbeats = false)
                        lastPauseTimestamp = System.currentTimeMillis()
                        completionCallbacksListener.onPauseClick()
                    }

                    override fun onStopClick() {
                        ifNeedTrackMainContentEnd()
                        completionCallbacksListener.onStopClick()
                    }

                    override fun onNextClick() {
                        completionCallbacksListener.onNextClick()
                    }

                    override fun onPreviousClick() {
                        completionCallbacksListener.onPreviousClick()
                    }

                    override fun onSeek(seekToMs: Int) {
                        completionCallbacksListener.onSeek(seekToMs)
                    }

                    override fun onQualityClick() {
                        completionCallbacksListener.onQualityClick()
                    }

                    override fun onSubtitlesClick() {
                        completionCallbacksListener.onSubtitlesClick()
                    }

                    override fun showQualityControl() {
                        completionCallbacksListener.showQualityControl()
                    }

                    override fun onInitBufferingStart() {
                        // not used in this case
                    }

                    override fun onInitBufferingEnd() {
                        // not used in this case
                    }

                    // When the replacement stream starts, both heartbeats run and blackout start
                    // is signalled. A hidden player pauses right away, whatever the PiP state.
                    override fun onStart() {
                        mHeartbeatTracker?.startHeartbeat()
                        mHeartbeatTracker?.startHeartbeatTns()
                        completionCallbacksListener.onBlackoutStart(isNeedDefaultBlackout)
                        if (isPlayerHidden) {
                            mVideoPlayer?.pause()
                        }
                    }

                    override fun onPauseAfterStart() {
                        completionCallbacksListener.onBlackoutStart(isNeedDefaultBlackout)
                    }

                    override fun updateTime(positionMs: Int, durationMs: Int) {
                    }

                    override fun updateSkipTime(positionMs: Int, delayMs: Int) {
                    }

                    override fun updateMuteState(isMuted: Boolean) {
                    }

                    override fun onCompletion() {
                    }

                    override fun updateBufferingInfo(bufferingPercent: Int) {
                    }

                    override fun onTimeLineChanged(timestamp: Long) {
                    }

                    // Any error in the replacement stream switches to the default blackout, which
                    // releases the player.
                    override fun onError(ex: Exception) {
                        isNeedDefaultBlackout = true
                        startDefaultBlackout()
                    }
                },
                drmInfo = playerDataSource.drmInfo,
                needNewPlayerInstance = false,
                loadControlsProperties = LoadControlsProperties.createNoPropertiesLoadControl(),
            )
        } else {
            disableStreamPlayer(false)
            val textView = TextView(videoContainer.context)
            textView.gravity = Gravity.CENTER
            textView.text = videoContainer.context.getString(R.string.geo_block_message)
            textView.setTextColor(Color.WHITE)
            videoContainer.addView(textView)
            completionCallbacksListener.onStartMainVideo()
            mVideoPlayer?.release()
        }
    }

    /**
     * An empty replacement URL goes straight to the default blackout. Otherwise it uses the same
     * looped replacement-stream setup as geo blocking, with isNeedDefaultBlackout false unless an
     * error occurs.
     */
    private fun showRestriction() {
        Loggi.d(TAG, "show restriction")
        mVideoPlayer?.setState(VideoPlayer.State.RESTRICTION)

        val restrictionsStreamUrl: String = playerDataSource.restrictionsApiInfo.restrictionsReplacementUrl
        isNeedDefaultBlackout = restrictionsStreamUrl.isEmpty()
        if (isNeedDefaultBlackout.not()) {
            mVideoPlayer?.setPlayerRepeatable(Player.REPEAT_MODE_ALL)

            val restrictionStreamUrl = playerDataSource.restrictionsApiInfo.restrictionsReplacementUrl
            val source = SourceInfo(
                videoType = VideoType.UNKNOWN,
                videoUrl = StreamUrl(restrictionStreamUrl),
                timestampDelta = 0,
                timeZoneDelta = 0,
                type = Int.MAX_VALUE,
            )

            mVideoPanelPresenter = VideoPanelPresenter(mVideoPanel, mVideoPlayer)
            mVideoPanelPresenter?.start(
                valvoroSDK = ValvoroSDK.getInstance(),
                source = source,
                startPosition = PlaybackPosition.getEmptyPlaybackPosition(),
                autoPlayback = true,
                callbacks = object : VideoPanelPresenter.Callbacks {
                    override fun onMute(isMute: Boolean) {
                        completionCallbacksListener.onMute(isMute)
                    }

                    override fun onPlayClick() {
                        completionCallbacksListener.onPlayClick()
                        mHeartbeatTracker?.sendSingleHeartbeatTns()
                        trackMainContentPauseEnd()
                        playMainVideo()
                    }

                    override fun onPauseClick() {
                        completionCallbacksListener.onPauseClick()
                        mHeartbeatTracker?.sendSingleHeartbeatTns()
                        trackMainContentPauseStart()
                        ifNeedTrackMainContentEnd(needToStopHeartbeats = false)
                        lastPauseTimestamp = System.currentTimeMillis()
                        completionCallbacksListener.onPauseClick()
                    }

                    override fun onStopClick() {
                        ifNeedTrackMainContentEnd()
                        completionCallbacksListener.onStopClick()
                    }

                    override fun onNextClick() {
                        completionCallbacksListener.onNextClick()
                    }

                    override fun onPreviousClick() {
                        completionCallbacksListener.onPreviousClick()
                    }

                    override fun onSeek(seekToMs: Int) {
                        completionCallbacksListener.onSeek(seekToMs)
                    }

                    override fun onQualityClick() {
                        completionCallbacksListener.onQualityClick()
                    }

                    override fun onSubtitlesClick() {
                        completionCallbacksListener.onSubtitlesClick()
                    }

                    override fun showQualityControl() {
                        completionCallbacksListener.showQualityControl()
                    }

                    override fun onInitBufferingStart() {
                        // not used in this case
                    }

                    override fun onInitBufferingEnd() {
                        // not used in this case
                    }

                    override fun onStart() {
                        mHeartbeatTracker?.startHeartbeat()
                        mHeartbeatTracker?.startHeartbeatTns()
                        completionCallbacksListener.onBlackoutStart(isNeedDefaultBlackout)
                        if (isPlayerHidden) {
                            mVideoPlayer?.pause()
                        }
                    }

                    override fun onPauseAfterStart() {
                        completionCallbacksListener.onBlackoutStart(isNeedDefaultBlackout)
                    }

                    override fun updateTime(positionMs: Int, durationMs: Int) {
                    }

                    override fun updateSkipTime(positionMs: Int, delayMs: Int) {
                    }

                    override fun updateMuteState(isMuted: Boolean) {
                    }

                    override fun onCompletion() {
                    }

                    override fun updateBufferingInfo(bufferingPercent: Int) {
                    }

                    override fun onTimeLineChanged(timestamp: Long) {
                    }

                    override fun onError(ex: Exception) {
                        isNeedDefaultBlackout = true
                        startDefaultBlackout()
                    }
                },
                drmInfo = playerDataSource.drmInfo,
                needNewPlayerInstance = false,
                loadControlsProperties = LoadControlsProperties.createNoPropertiesLoadControl(),
            )
        } else {
            startDefaultBlackout()
        }
    }

    /**
     * Does nothing when background playback is on, since hidePlayer stopped nothing in that case.
     * From RESTRICTION or PAUSED, the player restarts with both heartbeats; in other states only
     * the Tns heartbeat restarts. Pause end, restriction observing and the tracker resume follow
     * in every foreground case.
     */
    override fun resumeFromBackground(isPlayingInBackground: Boolean) {
        if (isPlayingInBackground.not()) {
            when (state) {
                VideoPlayer.State.RESTRICTION -> {
                    startHeartbeats()
                    mVideoPlayer?.start()
                }
                VideoPlayer.State.PAUSED -> {
                    mVideoPlayer?.start()
                    startHeartbeats()
                    completionCallbacksListener.onPlayClick()
                }
                else -> startHeartbeatTns()
            }
            trackMainContentPauseEnd()
            startRestrictionObserve()
            setTrackerOnResume()
        }
    }

    /**
     * The mirror of resumeFromBackground. Without background playback, it stops both heartbeats,
     * reports main-content end, stops restriction observing, marks the tracker as backgrounded and
     * pauses. With background playback, only a running ad is stopped.
     */
    override fun hidePlayer(isPlayingInBackground: Boolean) {
        if (!isPlayingInBackground) {
            stopHeartbeats()
            ifNeedTrackMainContentEnd()
            stopRestrictionObserve()
            setTrackerOnBackground()
            pause()
        } else {
            stopAdIfNeed()
        }
    }

    /**
     * Entering PiP hides and disables the panel. Leaving PiP re-enables it and restores the panel
     * view that matches the current state.
     */
    override fun setIsInPictureOnPicture(isInPictureOnPicture: Boolean) {
        this.isInPictureInPicture = isInPictureOnPicture
        if (isInPictureOnPicture) {
            mVideoPanel.hide()
            mVideoPanel.disable()
        } else {
            mVideoPanel.enable()
            when (state) {
                VideoPlayer.State.PAUSED -> mVideoPanel.showPauseState()
                VideoPlayer.State.STARTED -> {
                    mVideoPanel.show()
                }
                else -> mVideoPanel.showEmptyState()
            }
        }
    }

    override fun setHiddenState(isHidden: Boolean) {
        this.isPlayerHidden = isHidden
    }

    /**
     * Hides the surface, notifies the listener and releases the player, so startMainVideo later
     * needs a new player instance.
     */
    private fun startDefaultBlackout() {
        Loggi.w(message = "Restriction replacement url is null, empty, or broken. Hide player and show default message")
        disableStreamPlayer(showProgressBar = false)
        completionCallbacksListener.onBlackoutStart(isNeedDefaultBlackout)
        mVideoPlayer?.release()
    }

    /**
     * stopAdIfNeed is called on Main from the linear-ad setter and from hidePlayer.
     * releaseAdManagers is called from stop(). The Tvis pair is called from the isTvisAllowed
     * setter, and startTvisServiceIfNeed also runs at the end of start().
     */
    abstract fun stopAdIfNeed()

    abstract fun clearCurrentAd()

    abstract fun releaseAdManagers()

    abstract fun startTvisServiceIfNeed()

    abstract fun stopTvisService()

    /**
     * Reported as a constant true; no member of this class changes it.
     */
    override val fullScreenState: Boolean
        get() = true

    /**
     * With a SupervisorJob, one failing child does not cancel its siblings. Because stop() cancels
     * only children, the scope stays usable afterwards.
     */
    private val job: CompletableJob = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Reported as a constant false, so seeking is never advertised as allowed here.
     */
    override val seekState: Boolean
        get() = false

    interface OnChromeCastStateChangedListener {
        fun onStateChanged(state: VideoPlayer.State)
    }

    /**
     * Each cap change re-selects the stored selectedQuality after the new limit is set.
     */
    internal fun setMaxResolution(height: Int, width: Int) {
        mVideoPlayer?.setMaxResolution(height, width)
        updatePlayerQuality()
    }

    internal fun setForceCappingBitrate(bitrate: Int?) {
        mVideoPlayer?.setForceCappingBitrate(bitrate)
        updatePlayerQuality()
    }

    internal fun setAestheteCappingBitrate(bitrate: Int?) {
        mVideoPlayer?.setAestheteCappingBitrate(bitrate)
        updatePlayerQuality()
    }
}
