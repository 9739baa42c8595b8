/*
 * Runs the three linear ad slots (pre-roll, mid-roll, pause-roll) around the main stream, and
 * starts or stops the TvisSDK overlay. For each slot, a prepare method turns AdObject entries into
 * AdViewer instances and queues them; all viewers of one batch share one ComplexSettings and one
 * random value. The matching tryShow method then drains that queue in a main-thread coroutine,
 * handling one ad at a time, and calls the slot's finish method once the queue is empty. Callbacks
 * in the per-type listener objects switch the player into ad mode when an ad starts and report
 * start, end, skip, click and error events. The finish methods hide the ad container and return to
 * the stream, while currentAd records the viewer in flight and its slot type so stopAdIfNeed and
 * clearCurrentAd can cancel it and close the right slot.
 */
package ru.welsavia.channelone.tv1player.player

import android.view.View
import android.view.ViewGroup
import com.google.android.exoplayer2.ui.StyledPlayerView
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.welsavia.channelone.tv1player.api.entries.MidrollSlotDurationBehaviour
import ru.welsavia.channelone.tv1player.api.mappers.toAdObject
import ru.welsavia.channelone.tv1player.api.model.AdObject
import ru.welsavia.channelone.tv1player.p2p.TeleportBufferingListener
import ru.welsavia.channelone.tv1player.player.model.AdPlayerSettings
import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.welsavia.channelone.tv1player.tracker.internal.model.MustacheUtils
import ru.welsavia.channelone.tv1player.util.Loggi
import ru.welsavia.channelone.tv1player.util.TimeUtils
import ru.valvoro.ctc_android_adsdk.AdViewer
import ru.valvoro.ctc_android_adsdk.adSettings.ComplexSettings
import ru.valvoro.ctc_android_adsdk.adSettings.VastProcessingListener
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewOverlay
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewOverlayTrackingListener
import ru.valvoro.interfaces.AdView
import ru.valvoro.models.Ad
import ru.valvoro.tvis.TvisSDK
import ru.valvoro.tvis.interfaces.TvisEventsListener
import ru.valvoro.tvis.views.TvisContainerView

/**
 * Subclass of ValvoroTVPlayer that adds the AdViewer-based ad slots and TvisSDK handling. Most
 * constructor arguments go straight to the superclass. The ad container, TvisContainerView,
 * settings and render flags are kept here for building ad settings and the overlay.
 */
@Suppress("TooManyFunctions", "LargeClass")
internal class ModernValvoroTVPlayer(
    videoPanel: VideoPanel,
    userAgent: String,
    private val adContainerViewGroup: ViewGroup,
    tvisContainer: TvisContainerView,
    isTvPlayer: Boolean,
    videoContainer: StyledPlayerView,
    completionCallbacksListener: CompletionCallbacks,
    bufferingPlayerListener: BufferingPlayerListener,
    teleportBufferingListener: TeleportBufferingListener,
    adEventsListener: AdEventsListener,
    isInPictureInPicture: Boolean,
    isFirstStart: Boolean,
    adPlayerSettings: AdPlayerSettings,
    isSoftwareAdRender: Boolean,
) : ValvoroTVPlayer(
    videoPanel,
    userAgent,
    videoContainer,
    completionCallbacksListener,
    bufferingPlayerListener,
    teleportBufferingListener,
    adEventsListener,
    isFirstStart,
    isInPictureInPicture
) {

    /**
     * The next four properties only copy constructor parameters so that settings building and
     * TvisSDK setup can read them later.
     */
    private val tvisContainer = tvisContainer
    private val isTvPlayer = isTvPlayer
    private val adPlayerSettings = adPlayerSettings
    private val isSoftwareAdRender = isSoftwareAdRender
    /**
     * One queue per slot type. Each prepare method clears and refills one, the matching tryShow
     * loop polls it until empty, and releaseAdManagers clears all three, which also ends any
     * running loop after its current ad.
     */
    private val preRollAdViewers: Queue<AdViewer> = LinkedList()
    private val midRollAdViewers: Queue<AdViewer> = LinkedList()
    private val pauseRollAdViewers: Queue<AdViewer> = LinkedList()
    /**
     * The viewer being shown and its slot type. The slot loops set it before each ad, stopAdIfNeed
     * reads it, and clearCurrentAd cancels and resets it.
     */
    private var currentAd: CurrentAd? = null

    /**
     * Read when initAdSettings builds a ComplexSettings, so a producer set after a prepare call
     * does not reach the viewers that call already queued.
     */
    private var vastViewOverlayProducer: (() -> VastViewOverlay)? = null

    fun setVastViewOverlayProducer(vastViewOverlayProducer: () -> VastViewOverlay) {
        this.vastViewOverlayProducer = vastViewOverlayProducer
    }

    /**
     * False when no TvisSDK instance exists, for example after stopTvisService.
     */
    private fun nonLinearIsPlayingNow() = tvisSDK?.adIsPlayingNow() ?: false

    /**
     * Closes whichever slot currentAd belongs to. When no ad is recorded, finishUndefinedSlot
     * resumes the stream without reporting any slot completion.
     */
    override fun stopAdIfNeed() {
        when (currentAd?.type) {
            AdType.PREROLL -> {
                finishPreRollSlot()
            }

            AdType.MIDROLL -> {
                finishMidRollSlot()
            }

            AdType.PAUSEROLL -> {
                finishPauseRollSlot()
            }

            else -> {
                finishUndefinedSlot()
            }
        }
    }

    /**
     * Clearing the reference after cancel makes nonLinearIsPlayingNow report false and lets
     * startTvisServiceIfNeed build a fresh instance.
     */
    override fun stopTvisService() {
        tvisSDK?.cancel()
        tvisSDK = null
    }

    /**
     * Rebuilds the pre-roll queue. Server-URL entries get their URL resolved and are skipped with
     * a creative error if it resolves to empty. The other handled variant is built from its page
     * id, category and resolved params, and entries of any other variant are ignored. The flag is
     * set for every element, so the result is true exactly when the list is non-empty, whatever
     * number of viewers was queued.
     */
    override fun preparePreRolls(preRollUrls: List<AdObject>): Boolean {
        var isPreRollAdExists = false
        preRollAdViewers.clear()
        // One random value per batch, used in every resolved URL, in the network params and in the
        // settings parameters, so all ads of this slot share it.
        val randomUInt = MustacheUtils.getRandomU32Int().toString()
        val settings = initAdSettings(AdType.PREROLL, randomUInt)
        for (adObject: AdObject in preRollUrls) {
            if (adObject is AdObject.Modern) {
                val vastUrl = adObject.adServerUrl
                val url = prepareUrl(vastUrl, randomUInt)
                if (url.isNotEmpty()) {
                    val viewer = AdViewer(
                        settings,
                        url
                    )
                    preRollAdViewers.add(viewer)
                } else {
                    trackCreativeError(AdType.PREROLL, IllegalArgumentException("Vast url is null or empty"))
                }
            } else if (adObject is AdObject.YandexInstream) {
                val netWorkParams = adMustacheResolver.prepareParamsList(adObject.yandexAdsNetworkParams, randomUInt)
                val viewer = AdViewer(
                    settings,
                    adObject.yandexAdsNetworkPageId,
                    adObject.yandexAdsNetworkCategory,
                    netWorkParams
                )
                preRollAdViewers.add(viewer)
            }
            isPreRollAdExists = true
        }
        return isPreRollAdExists
    }

    /**
     * Same construction as preparePreRolls, applied to the pause-roll queue and returning nothing.
     */
    override fun preparePauseRolls(pauseRollUrls: List<AdObject>) {
        val randomUInt = MustacheUtils.getRandomU32Int().toString()
        pauseRollAdViewers.clear()
        val settings = initAdSettings(AdType.PAUSEROLL, randomUInt)
        for (adObject: AdObject in pauseRollUrls) {
            if (adObject is AdObject.Modern) {
                val vastUrl = adObject.adServerUrl
                val url = prepareUrl(vastUrl, randomUInt)
                if (url.isNotEmpty()) {
                    val ad = AdViewer(
                        settings,
                        url
                    )
                    pauseRollAdViewers.add(ad)
                } else {
                    trackCreativeError(AdType.PAUSEROLL, IllegalArgumentException("Vast url is null or empty"))
                }
            } else if (adObject is AdObject.YandexInstream) {
                val netWorkParams = adMustacheResolver.prepareParamsList(adObject.yandexAdsNetworkParams, randomUInt)
                val ad = AdViewer(
                    settings,
                    adObject.yandexAdsNetworkPageId,
                    adObject.yandexAdsNetworkCategory,
                    netWorkParams
                )
                pauseRollAdViewers.add(ad)
            }
        }
    }

    /**
     * Same construction for the mid-roll queue. When tryShowMidRollSlot calls it once per matching
     * EPG position, each call clears the queue first, so only the last position's ads remain.
     */
    override fun prepareMidRolls(midRollUrls: List<AdObject>) {
        val randomUInt = MustacheUtils.getRandomU32Int().toString()
        midRollAdViewers.clear()
        val settings = initAdSettings(AdType.MIDROLL, randomUInt)
        for (adObject: AdObject in midRollUrls) {
            if (adObject is AdObject.Modern) {
                val vastUrl = adObject.adServerUrl
                val url = prepareUrl(vastUrl, randomUInt)
                if (url.isNotEmpty()) {
                    val ad = AdViewer(
                        settings,
                        url
                    )
                    midRollAdViewers.add(ad)
                } else {
                    trackCreativeError(AdType.MIDROLL, IllegalArgumentException("Vast url is null or empty"))
                }
            } else if (adObject is AdObject.YandexInstream) {
                val netWorkParams = adMustacheResolver.prepareParamsList(adObject.yandexAdsNetworkParams, randomUInt)
                val ad = AdViewer(
                    settings,
                    adObject.yandexAdsNetworkPageId,
                    adObject.yandexAdsNetworkCategory,
                    netWorkParams
                )
                midRollAdViewers.add(ad)
            }
        }
    }

    /**
     * An empty queue finishes the slot synchronously. Otherwise the ads are handled sequentially
     * in a main-thread coroutine, because each showPreRollIfNeed call is awaited before the next
     * poll.
     */
    override fun tryShowPreRollSlot() {
        super.tryShowPreRollSlot()
        if (preRollAdViewers.isEmpty()) {
            finishPreRollSlot()
            return
        }
        launch(Dispatchers.Main) {
            while (preRollAdViewers.isNotEmpty()) {
                val ad = preRollAdViewers.poll()
                // isAdNotAllowed is checked per ad, so once it turns true the remaining ads are
                // polled and dropped, and the loop still ends in finishPreRollSlot.
                if (ad != null && !isAdNotAllowed()) {
                    currentAd = CurrentAd(ad, AdType.PREROLL)
                    ad.setAdViewListener(PreRollAdViewListener(this@ModernValvoroTVPlayer, ad))
                    showPreRollIfNeed(ad)
                }
            }
            // Reached once the queue is drained, including when every ad was dropped.
            finishPreRollSlot()
        }
    }

    /**
     * Loads the ad while measuring the loading time, then plays it. Cancellation returns at once
     * without tracking an error; kotlinx's cancellation exception is this same JVM type. Any other
     * failure is reported as a creative error and the loop moves on.
     */
    private suspend fun showPreRollIfNeed(currentAd: AdViewer) {
        trackCreativeRequest(AdType.PREROLL)
        try {
            measureAdLoadingTime(PreRollAdLoader(currentAd))
            currentAd.playAd()
        } catch (e: CancellationException) {
            Loggi.i("AD_PREROLL_CANCELED")
            return
        } catch (e: Exception) {
            trackCreativeError(AdType.PREROLL, e)
        }
        // Holds the slot loop while the player is hidden, checking every 500 ms, so the next ad is
        // not started in the background.
        while (isPlayerHidden) {
            delay(500)
        }
    }

    /**
     * Besides closing the slot, arms the mid-roll timeout timer. It then starts or pauses the
     * stream according to the data source's auto-playback flag, whereas the other slots always
     * resume playback.
     */
    private fun finishPreRollSlot() {
        clearCurrentAd()
        trackAdSlotComplete(AdType.PREROLL)
        setupMidRollTimeoutTimer()
        changeStatePlayerForStartStream(isAutoPlaybackMainVideo = playerDataSource.isAutoPlaybackMainVideo())
    }

    override fun tryShowMidRollSlot(freeTimeForAdSec: Long, startMidRollSlotTime: Long) {
        // Mid-rolls are only attempted while the main stream is in STARTED. Any other state drops
        // the slot without calling finishMidRollSlot.
        if (state != VideoPlayer.State.STARTED) {
            Loggi.d("Player status is not STARTED. Skip midroll ad block.")
            return
        }
        // forEach returns Unit, so the elvis fallback to the data source URLs runs only when
        // epgProvider or its currentAd is null. When EPG data exists but has no midroll position,
        // nothing is prepared and the queue keeps whatever it already held.
        epgProvider?.currentAd?.filterNotNull()?.filter { it.type == "ad_position" }?.forEach { adPosition ->
            val adsUrls = adPosition.ads.mapNotNull { it?.toAdObject() }
            if (adPosition.position == "midroll") {
                prepareMidRolls(adsUrls)
            }
        }
            ?: prepareMidRolls(playerDataSource.midRollUrls)
        if (midRollAdViewers.isEmpty()) {
            finishMidRollSlot()
            return
        }
        // Remaining budget, reduced after each ad by the measured seconds. Example: with 30 s
        // free, an ad taking 20 s leaves 10 s, and a next ad taking 15 s leaves -5 s, after which
        // every ad still queued is polled and dropped. A budget of exactly 0 still lets an ad
        // through.
        var timeForAdSec = freeTimeForAdSec
        launch(Dispatchers.Main) {
            while (midRollAdViewers.isNotEmpty()) {
                val ad = midRollAdViewers.poll()
                // Skip if there is no ad, ads are not allowed or time is up
                if (ad == null || isAdNotAllowed() || timeForAdSec < 0) {
                    continue
                }
                currentAd = CurrentAd(ad, AdType.MIDROLL)
                ad.setAdViewListener(MidRollAdViewListener(this@ModernValvoroTVPlayer, ad))
                val playingTime = TimeUtils.measureTimeInSec {
                    MidRollTimedAd(this@ModernValvoroTVPlayer, ad, timeForAdSec, startMidRollSlotTime).createTimer()
                }
                timeForAdSec -= playingTime
            }
            // Runs after the queue is empty, whether the ads played, were dropped or were cleared
            // by releaseAdManagers.
            finishMidRollSlot()
        }
    }

    //internal due to access inside inner roll listeners
    internal suspend fun showMidRollIfNeed(currentAd: AdViewer, freeTimeForAdMs: Long, startMidRollSlotTime: Long) {
        // Records the slot start time before requesting the creative. After loading, the ad plays
        // only if its duration is within freeTimeForAdMs. A longer ad is not played, and with
        // END_SLOT behaviour releaseAdManagers also empties every queue, so the mid-roll loop
        // stops after this ad; otherwise the loop continues with the next one.
        setStartMidRollSlotTime(startMidRollSlotTime)
        trackCreativeRequest(AdType.MIDROLL)
        try {
            measureAdLoadingTime(MidRollAdLoader(currentAd))
            val adDuration = currentAd.getAdDuration()
            if (adDuration <= freeTimeForAdMs) {
                ifNeedTrackMainContentEnd()
                currentAd.playAd()
            } else if (adPlayerSettings.midrollSlotDurationBehaviour == MidrollSlotDurationBehaviour.END_SLOT) {
                releaseAdManagers()
            }
        } catch (e: CancellationException) {
            Loggi.i("AD_MIDROLL_CANCELED")
            return
        } catch (e: Exception) {
            trackCreativeError(AdType.MIDROLL, e)
        }
        // Same 500 ms wait as the pre-roll path, so no mid-roll starts while the player is hidden.
        while (isPlayerHidden) {
            delay(timeMillis = 500)
        }
    }

    /**
     * Unlike the pre-roll finish, this always resumes playback, and it clears the recorded slot
     * start time.
     */
    private fun finishMidRollSlot() {
        clearCurrentAd()
        trackAdSlotComplete(AdType.MIDROLL)
        clearMidRollSlotTime()
        startHeartbeats()
        changeStatePlayerForStartStream(isAutoPlaybackMainVideo = true)
    }

    /**
     * Same source selection as for mid-rolls, matching the pauseroll position. No player-state
     * check is made before this slot starts.
     */
    override fun tryShowPauseRollSlot() {
        epgProvider?.currentAd?.filterNotNull()?.filter { it.type == "ad_position" }?.forEach { adPosition ->
            val adsUrls = adPosition.ads.mapNotNull { it?.toAdObject() }
            if (adPosition.position == "pauseroll") {
                preparePauseRolls(adsUrls)
            }
        }
            ?: preparePauseRolls(playerDataSource.pauseRollUrls)
        if (pauseRollAdViewers.isEmpty()) {
            finishPauseRollSlot()
            return
        }
        // Pause-roll ads are handled one after another as pre-rolls are, each gated by
        // isAdNotAllowed.
        launch(Dispatchers.Main) {
            while (pauseRollAdViewers.isNotEmpty()) {
                val ad = pauseRollAdViewers.poll()
                if (ad != null && !isAdNotAllowed()) {
                    currentAd = CurrentAd(ad, AdType.PAUSEROLL)
                    ad.setAdViewListener(PauseRollAdViewListener(this@ModernValvoroTVPlayer, ad))
                    showPauseRollIfNeed(ad)
                }
            }
            finishPauseRollSlot()
        }
    }

    private suspend fun showPauseRollIfNeed(currentAd: AdViewer) {
        trackCreativeRequest(AdType.PAUSEROLL)
        try {
            measureAdLoadingTime(PauseRollAdLoader(currentAd))
            currentAd.playAd()
        } catch (e: CancellationException) {
            Loggi.i("AD_PAUSEROLL_CANCELED")
            return
        } catch (e: Exception) {
            trackCreativeError(AdType.PAUSEROLL, e)
        }
        while (isPlayerHidden) {
            delay(500)
        }
    }

    private fun finishPauseRollSlot() {
        clearCurrentAd()
        trackAdSlotComplete(AdType.PAUSEROLL)
        startHeartbeats()
        changeStatePlayerForStartStream(isAutoPlaybackMainVideo = true)
    }

    /**
     * Emptying the queues makes each running slot loop exit after its current ad and run its
     * finish method. currentAd is cancelled asynchronously through clearCurrentAd.
     */
    override fun releaseAdManagers() {
        preRollAdViewers.clear()
        midRollAdViewers.clear()
        pauseRollAdViewers.clear()
        clearCurrentAd()
    }

    /**
     * Used when no slot type is recorded: resumes the stream and heartbeats without tracking a
     * slot completion.
     */
    private fun finishUndefinedSlot() {
        clearCurrentAd()
        startHeartbeats()
        changeStatePlayerForStartStream(isAutoPlaybackMainVideo = true)
    }

    /**
     * Builds the settings shared by every viewer of one batch. The slot type picks the overlay and
     * processing listeners. Only mid-rolls take their skippability from adPlayerSettings; the
     * others are always skippable. The random value feeds the engine parameters so they match the
     * resolved URLs.
     */
    private fun initAdSettings(
        adType: AdType,
        randomUInt: String
    ): ComplexSettings {
        val vastViewProcessingListener = when (adType) {
            AdType.PREROLL -> preRollVastViewProcessingListener
            AdType.MIDROLL -> midRollVastViewProcessingListener
            AdType.PAUSEROLL -> pauseRollVastViewProcessingListener
        }
        val vastProcessingListener = when (adType) {
            AdType.PREROLL -> preRollVastProcessingListener
            AdType.MIDROLL -> midRollVastProcessingListener
            AdType.PAUSEROLL -> pauseRollVastProcessingListener
        }
        val canBeSkipped = when (adType) {
            AdType.MIDROLL -> adPlayerSettings.isMidrollSkippable()
            else -> true
        }
        val adConfirmation = if (playerDataSource.isAdGoToWarningEnabled()) null else AdConfirmation
        return ComplexSettings(
            InitAdSettingsProperty(this),
            contextProvider = { adContainerViewGroup.context },
            onURLClick = adPlayerSettings.onURLClick,
            vastProcessingListener = vastProcessingListener,
            vastViewOverlayTrackingListener = vastViewProcessingListener,
            isTvPlayer = isTvPlayer,
            useMultiVast = adPlayerSettings.isUseMultiVast(),
            canBeSkipped = canBeSkipped,
            vastAskConfirmation = adConfirmation,
            vastViewOverlayProducer = vastViewOverlayProducer,
            paramsFromAdEngine = adMustacheResolver.getParamsFormAdEngine(randomUInt),
            paramsFormParamsEndpoint = adBracketResolver.getParamsFormAdEngine(),
            userAgent = mUserAgent,
            isSoftwareAdRender = isSoftwareAdRender
        )
    }

    /**
     * Cancellation and reset are dispatched to the main thread rather than run inline, so
     * currentAd can still be set right after this returns.
     */
    override fun clearCurrentAd() {
        launch(Dispatchers.Main) {
            currentAd?.viewer?.cancel()
            currentAd = null
        }
    }

    /**
     * Called from the processing listeners when an ad actually starts. On a released player every
     * queue is dropped so no further ads run. Otherwise the ad container is shown, the stream
     * player is disabled and the state becomes ADVERT.
     */
    private fun changeStatePlayerForStartAd() {
        if (isPlayerReleased) {
            releaseAdManagers()
            return
        }

        adContainerViewGroup.visibility = View.VISIBLE

        disableStreamPlayer(needToShowProgressBar)
        mVideoPlayer?.setState(VideoPlayer.State.ADVERT)
    }

    /**
     * Reverse of changeStatePlayerForStartAd: hides the ad container and moves to PREPARING. It
     * then either starts playback with heartbeats and first-play tracking, or pauses, before
     * re-enabling the stream player. Does nothing once the player is released.
     */
    private fun changeStatePlayerForStartStream(isAutoPlaybackMainVideo: Boolean) {
        if (isPlayerReleased) return

        adContainerViewGroup.visibility = View.GONE

        mVideoPlayer?.setState(VideoPlayer.State.PREPARING)
        if (isAutoPlaybackMainVideo) {
            mVideoPlayer?.start()
            startHeartbeats()
            trackFirstPlayOrAdIfNeed()
        } else {
            mVideoPlayer?.pause()
        }
        enableStreamPlayer()
    }

    //internal due to access inside inner roll listeners
    @Suppress("LongParameterList")
    internal fun preloadNextAd(ad: AdViewer, view: AdView, adQueue: Queue<AdViewer>, adType: AdType) {
        // The next ad is loaded on the IO dispatcher, off the main thread; the queue and ad type
        // are supplied by the calling listener.
        launch(Dispatchers.IO) {
            adQueue.loadNextAd(ad, view, adQueue, this@ModernValvoroTVPlayer, adType)
        }
    }

    /**
     * Wraps the caller's listener so the non-linear overlay block is resized before the resolution
     * change is passed on.
     */
    override fun onVideoResolutionChangedListener(listener: VideoPlayer.OnVideoResolutionChangedListener) {
        mVideoPlayer?.onVideoResolutionChangedListener(object : VideoPlayer.OnVideoResolutionChangedListener {
            override fun onVideoResolutionChanged(width: Int, height: Int) {
                updateNonLinearRatioBlock()
                listener.onVideoResolutionChanged(width, height)
            }
        })
    }

    override fun setVolume(volume: Float) {
        mVideoPlayer?.setVolume(volume)
    }

    override fun getVolume(): Float {
        return mVideoPlayer?.getVolume() ?: 0F
    }

    fun updateNonLinearRatioBlock() {
        // Without a known resolution the container is left unchanged.
        val resolution = mVideoPlayer?.getResolution() ?: return
        val (width, height) = resolution
        tvisContainer.setVideoResolution(width, height, 3)
    }

    /**
     * An EPG-provided URL takes precedence over the data source's.
     */
    private fun getTvisUrl() = epgProvider?.currentTvisUrl ?: playerDataSource.tvisServerUrl

    /**
     * Starts the overlay only for non-TV players, and only when the module is enabled, allowed and
     * given a non-blank URL. Any existing instance is cancelled first, so at most one runs. The
     * new one is started with the current wall-clock time in milliseconds.
     */
    override fun startTvisServiceIfNeed() {
        val tvisUrl = getTvisUrl()
        if (!isTvPlayer
            && playerDataSource.useTvisModule
            && isTvisAllowed
            && !tvisUrl.isBlank()
        ) {
            tvisSDK?.cancel()
            tvisSDK = TvisSDK.Builder()
                .setContainer(tvisContainer)
                .setUrl(tvisUrl)
                .setEventsListener(
                    object : TvisEventsListener {

                        // Each overlay event is forwarded to the statistics tracker when one is
                        // present, and dropped otherwise.
                        override fun interactiveRequest() {
                            valvoroStatisticTracker?.tvisRequest()
                        }

                        override fun interactiveStart() {
                            valvoroStatisticTracker?.tvisStart()
                        }

                        override fun interactiveEnd() {
                            valvoroStatisticTracker?.tvisEnd()
                        }

                        override fun interactiveExpanded() {
                            valvoroStatisticTracker?.tvisExpanded()
                        }

                        override fun interactiveError(error: Throwable) {
                            valvoroStatisticTracker?.tvisError(error)
                        }
                    }
                )
                .setOnUrlClickListener(adPlayerSettings.onURLClick)
                .setDisplayAtMaxGapSec(playerDataSource.tvisDisplayAtMaxGapSec)
                .setUserAgent(mUserAgent)
                .build()
            tvisSDK?.start(System.currentTimeMillis())
        }
    }

    /**
     * Placeholders are resolved in two passes: mustache style with the batch's random value first,
     * then bracket style. An empty result is treated as an error by the prepare methods.
     */
    private fun prepareUrl(url: String, randomUInt: String): String {
        val preparedAdUrl = adMustacheResolver.prepareUrl(url, randomUInt)

        return adBracketResolver.prepareUrl(preparedAdUrl)
    }

    /**
     * True if any condition blocks linear ads: ads disabled by the EPG, picture-in-picture, a
     * restriction or geo-block state, a hidden player, linear ads disallowed, or a non-linear
     * overlay ad already playing.
     */
    private fun isAdNotAllowed(): Boolean {
        return !isAdsAllowedFromEpg()
            || isInPictureInPicture
            || state == VideoPlayer.State.RESTRICTION
            || state == VideoPlayer.State.GEO_BLOCKED
            || isPlayerHidden
            || !isLinearAdvertisementAllowed
            || nonLinearIsPlayingNow()
    }

    /**
     * Overlay callbacks for pre-rolls. Close and skip are both tracked as a skip. A click-through
     * is tracked and reported as a pause. Buffering and time updates go to adEventsListener.
     */
    private val preRollVastViewProcessingListener = object : VastViewOverlayTrackingListener {

        override fun onPlay() {
            Loggi.d("Click on play PREROLL advert")
        }

        override fun onClose() {
            Loggi.d("Click on close PREROLL advert")
            trackCreativeSkip(AdType.PREROLL)
        }

        override fun onSkip() {
            Loggi.d("Click on skip PREROLL advert")
            trackCreativeSkip(AdType.PREROLL)
        }

        override fun goTo() {
            Loggi.d("Click on PREROLL advert")
            trackAdvertClick(AdType.PREROLL)
            completionCallbacksListener.onPreRollPaused()
        }

        override fun onBuffering(isBuffered: Boolean) {
            adEventsListener.onBuffering(isBuffered)
        }

        override fun onTimeUpdate(durationSec: Int) {
            adEventsListener.heartbeat(durationSec)
        }

        override fun onExpanded() {}

        override fun onSizeChanged(left: Double, top: Double, width: Double, height: Double) {}
    }

    /**
     * Same handling for mid-roll overlays, reported through the mid-roll callbacks.
     */
    private val midRollVastViewProcessingListener = object : VastViewOverlayTrackingListener {

        override fun onPlay() {
            Loggi.d("Click on play MIDROLL advert")
        }

        override fun onClose() {
            Loggi.d("Click on close MIDROLL advert")
            trackCreativeSkip(AdType.MIDROLL)
        }

        override fun onSkip() {
            Loggi.d("Click on skip MIDROLL advert")
            trackCreativeSkip(AdType.MIDROLL)
        }

        override fun goTo() {
            Loggi.d("Click on MIDROLL advert")
            trackAdvertClick(AdType.MIDROLL)
            completionCallbacksListener.onMidRollPaused()
        }

        override fun onBuffering(isBuffered: Boolean) {
            adEventsListener.onBuffering(isBuffered)
        }

        override fun onTimeUpdate(durationSec: Int) {
            adEventsListener.heartbeat(durationSec)
        }

        override fun onExpanded() {}

        override fun onSizeChanged(left: Double, top: Double, width: Double, height: Double) {}
    }

    /**
     * Same handling for pause-roll overlays, reported through the pause-roll callbacks.
     */
    private val pauseRollVastViewProcessingListener = object : VastViewOverlayTrackingListener {

        override fun onPlay() {
            Loggi.d("Click on play PAUSEROLL advert")
        }

        override fun onClose() {
            Loggi.d("Click on close PAUSEROLL advert")
            trackCreativeSkip(AdType.PAUSEROLL)
        }

        override fun onSkip() {
            Loggi.d("Click on skip PAUSEROLL advert")
            trackCreativeSkip(AdType.PAUSEROLL)
        }

        override fun goTo() {
            Loggi.d("Click on PAUSEROLL advert")
            trackAdvertClick(AdType.PAUSEROLL)
            completionCallbacksListener.onPauseRollPaused()
        }

        override fun onBuffering(isBuffered: Boolean) {
            adEventsListener.onBuffering(isBuffered)
        }

        override fun onTimeUpdate(durationSec: Int) {
            adEventsListener.heartbeat(durationSec)
        }

        override fun onExpanded() {}

        override fun onSizeChanged(left: Double, top: Double, width: Double, height: Double) {}
    }

    /**
     * Pre-roll processing events. On start, the player enters ad mode, creative start and first
     * play are tracked, startHeartbeatTns runs only when enabled during ads, and the VAST session
     * id is passed on. Unwrap errors are tracked and reported; wrapper, no-banner and
     * processing-end events are only logged.
     */
    private val preRollVastProcessingListener = object : VastProcessingListener {

        override fun startPlayingAd(ad: Ad.InLine?, vastSessionId: String?) {
            Loggi.w("PREROLL $ad is start playing")
            changeStatePlayerForStartAd()
            trackCreativeStart(AdType.PREROLL)
            trackFirstPlayOrAdIfNeed()
            if (playerDataSource.isEnableTnsHeartbeatDuringAds()) {
                startHeartbeatTns()
            }
            completionCallbacksListener.onPreRollStarted(vastSessionId)
        }

        override fun endPlayingAd(ad: Ad.InLine?, vastSessionId: String?) {
            Loggi.d("PREROLL $ad playing is finished")
            trackCreativeEnd(AdType.PREROLL)
            completionCallbacksListener.onPreRollCompleted()
        }

        override fun gotWrapperAd(ad: Ad.Wrapper?, vastSessionId: String?) {
            Loggi.d("PREROLL $ad has wrapper")
        }

        override fun gotErrorWhileUnwrap(ad: Ad.Wrapper?, error: Throwable, vastSessionId: String?) {
            Loggi.w("PREROLL $ad has wrapping error")
            trackCreativeError(AdType.PREROLL, error)
            completionCallbacksListener.onPreRollError()
        }

        override fun gotNoBannerWhileUnwrap(ad: Ad.Wrapper?, vastSessionId: String?) {
            Loggi.w("PREROLL wrapper $ad has nobanner")
        }

        override fun endProcessingAd(ad: Ad.InLine?, vastSessionId: String?) {
            Loggi.d("PREROLL $ad processing is finished")
        }
    }

    /**
     * Mid-roll processing events. Unlike pre-rolls, start passes the ad id and stops the heartbeat
     * when it is disabled during ads, and end always restarts it with startHeartbeatTns.
     */
    private val midRollVastProcessingListener = object : VastProcessingListener {

        override fun startPlayingAd(ad: Ad.InLine?, vastSessionId: String?) {
            Loggi.w("MIDROLL $ad is start playing")
            changeStatePlayerForStartAd()
            trackCreativeStart(AdType.MIDROLL)
            completionCallbacksListener.onMidRollStarted(ad?.id)
            if (!playerDataSource.isEnableTnsHeartbeatDuringAds()) stopHeartbeatTns()
        }

        override fun endPlayingAd(ad: Ad.InLine?, vastSessionId: String?) {
            Loggi.d("MIDROLL $ad playing is finished")
            trackCreativeEnd(AdType.MIDROLL)
            completionCallbacksListener.onMidRollCompleted()
            startHeartbeatTns()
        }

        override fun gotWrapperAd(ad: Ad.Wrapper?, vastSessionId: String?) {
            Loggi.d("MIDROLL $ad has wrapper")
        }

        override fun gotErrorWhileUnwrap(ad: Ad.Wrapper?, error: Throwable, vastSessionId: String?) {
            Loggi.w("MIDROLL $ad has wrapping error")
            trackCreativeError(AdType.MIDROLL, error)
            completionCallbacksListener.onMidRollError()
        }

        override fun gotNoBannerWhileUnwrap(ad: Ad.Wrapper?, vastSessionId: String?) {
            Loggi.w("MIDROLL $ad wrapper has nobanner")
        }

        override fun endProcessingAd(ad: Ad.InLine?, vastSessionId: String?) {
            Loggi.d("MIDROLL $ad processing is finished")
        }
    }

    /**
     * Pause-roll processing events: start behaves as for mid-rolls, but end does not restart the
     * heartbeat.
     */
    private val pauseRollVastProcessingListener = object : VastProcessingListener {

        override fun startPlayingAd(ad: Ad.InLine?, vastSessionId: String?) {
            Loggi.w("PAUSEROLL ad $ad is start playing")
            changeStatePlayerForStartAd()
            trackCreativeStart(AdType.PAUSEROLL)
            completionCallbacksListener.onPauseRollStarted(ad?.id)
            if (!playerDataSource.isEnableTnsHeartbeatDuringAds()) stopHeartbeatTns()
        }

        override fun endPlayingAd(ad: Ad.InLine?, vastSessionId: String?) {
            Loggi.d("PAUSEROLL $ad playing is finished")
            trackCreativeEnd(AdType.PAUSEROLL)
            completionCallbacksListener.onPauseRollCompleted()
        }

        override fun gotWrapperAd(ad: Ad.Wrapper?, vastSessionId: String?) {
            Loggi.d("PAUSEROLL $ad has wrapper")
        }

        override fun gotErrorWhileUnwrap(ad: Ad.Wrapper?, error: Throwable, vastSessionId: String?) {
            Loggi.w("PAUSEROLL $ad has wrapping error")
            trackCreativeError(AdType.PAUSEROLL, error)
            completionCallbacksListener.onPauseRollError()
        }

        override fun gotNoBannerWhileUnwrap(ad: Ad.Wrapper?, vastSessionId: String?) {
            Loggi.w("PAUSEROLL $ad wrapper has nobanner")
        }

        override fun endProcessingAd(ad: Ad.InLine?, vastSessionId: String?) {
            Loggi.d("PAUSEROLL $ad processing is finished")
        }
    }

    /**
     * Pairs the viewer with its slot so that stopAdIfNeed can close the matching slot and
     * clearCurrentAd can cancel the viewer.
     */
    data class CurrentAd(
        val viewer: AdViewer,
        val type: AdType
    )

    companion object {
        private const val FOREGROUND_CHECK_TIMEOUT = 500L
    }

}
