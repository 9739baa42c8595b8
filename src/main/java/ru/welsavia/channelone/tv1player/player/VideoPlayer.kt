/*
 * Wraps an ExoPlayer instance for streaming playback: prepareVideo creates or reuses the player,
 * track selector, bandwidth meter and optional DRM session manager, then loads an HLS, DASH or
 * progressive source, and start, pause, seekTo and stop drive it afterwards. Player events come
 * back through one Player.Listener, which updates currentState and the preparing and buffering
 * flags and fans out to null-object listeners and a PlayerCallbacks sink. Quality is either
 * automatic, with caps taken from QualityRules, or manual, pinned to one video track by a
 * selection override. Subtitles are switched on the first text renderer and cycled through a
 * queue. A once-per-second coroutine pushes position and timeline timestamps while playing. Track
 * queries and playback control have no effect until prepareVideo has created the player, and
 * release swaps every listener for its Empty object.
 */
package ru.welsavia.channelone.tv1player.player

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Clock
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.welsavia.channelone.tv1player.R
import ru.welsavia.channelone.tv1player.ValvoroSDK
import ru.welsavia.channelone.tv1player.entities.DrmInfo
import ru.welsavia.channelone.tv1player.entities.PlayerError
import ru.welsavia.channelone.tv1player.entities.Quality
import ru.welsavia.channelone.tv1player.entities.Subtitle
import ru.welsavia.channelone.tv1player.entities.TrackIndex
import ru.welsavia.channelone.tv1player.entities.VideoProperties
import ru.welsavia.channelone.tv1player.player.model.LoadControlsProperties
import ru.welsavia.channelone.tv1player.player.model.SourceInfo
import ru.welsavia.channelone.tv1player.util.DrmUtils
import ru.welsavia.channelone.tv1player.util.Loggi
import ru.welsavia.channelone.tv1player.util.PlaybackPosition
import ru.welsavia.channelone.tv1player.util.StringUtils
import java.util.LinkedList
import java.util.Queue
import java.util.UUID

/**
 * mExternalUserAgent, when non-empty, is the HTTP user agent for media and DRM license requests;
 * an empty value makes prepareVideo build one from the app name.
 */
class VideoPlayer(private val mExternalUserAgent: String) {
    companion object {
        private const val TAG = "VideoPlayer"
    }

    /**
     * Pixel size of the displayed video, with width and height already swapped by getResolution
     * for rotated formats.
     */
    data class Resolution(val width: Int, val height: Int)

    /**
     * Each listener interface below nests an Empty object that does nothing, so the fields always
     * hold a non-null default and callbacks are invoked without null checks.
     */
    interface OnVolumeChangedListener {
        /**
         * enabled is true when the new volume is non-zero and false when it is exactly 0.
         */
        fun onVolumeChanged(enabled: Boolean)

        object Empty : OnVolumeChangedListener {
            override fun onVolumeChanged(enabled: Boolean) = Unit
        }
    }

    fun interface OnStateChangedListener {
        fun onStateChanged(state: State)

        object Empty : OnStateChangedListener {
            override fun onStateChanged(state: State) = Unit
        }
    }

    fun interface OnMetadataChangeListener {
        /**
         * timestamp is the current window's start time plus the playback position, in
         * milliseconds, as computed in onTimelineChanged and in the timer loop.
         */
        fun onMetadataChanged(timestamp: Long)

        object Empty : OnMetadataChangeListener {
            override fun onMetadataChanged(timestamp: Long) = Unit
        }
    }

    fun interface OnBufferingChangedListener {
        /**
         * started is true when rebuffering begins after preparation and false when it ends;
         * buffering while preparing is never reported here.
         */
        fun onBufferingChanged(started: Boolean)

        object Empty : OnBufferingChangedListener {
            override fun onBufferingChanged(started: Boolean) = Unit
        }
    }

    interface OnFetchAvailableQualitiesListener {
        fun onFetchAvailableQualities(qualities: List<Quality>)

        object Empty : OnFetchAvailableQualitiesListener {
            override fun onFetchAvailableQualities(qualities: List<Quality>) = Unit
        }
    }

    interface OnSubtitlesAvailableListener {
        fun onSubtitlesAvailable(subtitles: List<Subtitle>)

        object Empty : OnSubtitlesAvailableListener {
            override fun onSubtitlesAvailable(subtitles: List<Subtitle>) = Unit
        }
    }

    fun interface OnSubtitlesChangeListener {
        fun onSubtitlesChange(enabled: Boolean)

        object Empty : OnSubtitlesChangeListener {
            override fun onSubtitlesChange(enabled: Boolean) = Unit
        }
    }

    interface OnQualityChangeListener {
        fun onQualityChange(quality: Quality)

        object Empty : OnQualityChangeListener {
            override fun onQualityChange(quality: Quality) = Unit
        }
    }

    interface OnDurationChangeListener {
        fun onDurationChange(duration: Long)

        object Empty : OnDurationChangeListener {
            override fun onDurationChange(duration: Long) = Unit
        }
    }

    interface OnErrorListener {
        fun onError(playerError: PlayerError)

        object Empty : OnErrorListener {
            override fun onError(playerError: PlayerError) = Unit
        }
    }

    interface OnSeekingListener {
        fun onSeeking(seeking: Boolean)

        object Empty : OnSeekingListener {
            override fun onSeeking(seeking: Boolean) = Unit
        }
    }

    interface OnSkipNextListener {
        fun onNext()

        object Empty : OnSkipNextListener {
            override fun onNext() = Unit
        }
    }

    interface OnSkipPreviousListener {
        fun onPrevious()

        object Empty : OnSkipPreviousListener {
            override fun onPrevious() = Unit
        }
    }

    interface OnVideoResolutionChangedListener {
        /**
         * Receives the raw VideoSize from the player, without the rotation swap that getResolution
         * applies.
         */
        fun onVideoResolutionChanged(width: Int, height: Int)

        object Empty : OnVideoResolutionChangedListener {
            override fun onVideoResolutionChanged(width: Int, height: Int) = Unit
        }
    }

    /**
     * Each setter maps null to the Empty object, so passing null detaches the current listener.
     */
    fun setOnSkipNextListener(listener: OnSkipNextListener?) {
        mOnNextListener = listener ?: OnSkipNextListener.Empty
    }

    fun setOnSkipPreviousListener(listener: OnSkipPreviousListener?) {
        mOnPreviousListener = listener ?: OnSkipPreviousListener.Empty
    }

    fun onVideoResolutionChangedListener(listener: OnVideoResolutionChangedListener?) {
        mVideoResolutionChangedListener = listener ?: OnVideoResolutionChangedListener.Empty
    }

    /**
     * PlayerCallbacks receives the broad lifecycle stream: preparing, prepared, started, resume,
     * pause, completion, errors, mute, subtitle and time updates.
     */
    fun setCallbacksListener(listener: PlayerCallbacks?) {
        mVideoPlayerListener = listener ?: PlayerCallbacks.Empty
    }

    fun setOnMetadataChangeListener(listener: OnMetadataChangeListener?) {
        mOnMetadataChangeListener = listener ?: OnMetadataChangeListener.Empty
    }

    fun setOnStateChangedListener(listener: OnStateChangedListener?) {
        mOnStateChangedListener = listener ?: OnStateChangedListener.Empty
    }

    fun setOnVolumeChangedListener(listener: OnVolumeChangedListener?) {
        mOnVolumeChangedListener = listener ?: OnVolumeChangedListener.Empty
    }

    fun setOnBufferingChangedListener(listener: OnBufferingChangedListener?) {
        mOnBufferingChangedListener = listener ?: OnBufferingChangedListener.Empty
    }

    fun setOnDurationChangeListener(listener: OnDurationChangeListener?) {
        mOnDurationChangeListener = listener ?: OnDurationChangeListener.Empty
    }

    fun setOnSeekingListener(listener: OnSeekingListener?) {
        mOnSeekingListener = listener ?: OnSeekingListener.Empty
    }

    fun setOnErrorListener(listener: OnErrorListener?) {
        mOnErrorListener = listener ?: OnErrorListener.Empty
    }

    fun setOnFetchAvailableQualitiesListener(listener: OnFetchAvailableQualitiesListener?) {
        mOnFetchAvailableQualitiesListener = listener ?: OnFetchAvailableQualitiesListener.Empty
        // Replays the quality list at once when preparation has already finished, because the
        // prepared path that normally delivers it fired before this listener was set.
        if (currentState == State.PREPARED || currentState == State.STARTED) {
            mOnFetchAvailableQualitiesListener.onFetchAvailableQualities(Quality.getList())
        }
    }

    fun setOnCaptionsChangeListener(listener: OnSubtitlesChangeListener?) {
        mOnSubtitlesChangeListener = listener ?: OnSubtitlesChangeListener.Empty
    }

    fun setOnSubtitlesAvailableListener(listener: OnSubtitlesAvailableListener?) {
        mOnSubtitlesAvailableListener = listener ?: OnSubtitlesAvailableListener.Empty
    }

    /**
     * Every listener field starts as its Empty object and is reset to it by release.
     */
    private var mOnMetadataChangeListener: OnMetadataChangeListener = OnMetadataChangeListener.Empty
    private var mOnStateChangedListener: OnStateChangedListener = OnStateChangedListener.Empty
    private var mOnVolumeChangedListener: OnVolumeChangedListener = OnVolumeChangedListener.Empty
    private var mOnBufferingChangedListener: OnBufferingChangedListener = OnBufferingChangedListener.Empty
    private var mVideoPlayerListener: PlayerCallbacks = PlayerCallbacks.Empty
    private var mOnFetchAvailableQualitiesListener: OnFetchAvailableQualitiesListener = OnFetchAvailableQualitiesListener.Empty
    private var mOnSubtitlesAvailableListener: OnSubtitlesAvailableListener = OnSubtitlesAvailableListener.Empty
    /**
     * A second subtitle-change sink, notified right after mOnSubtitlesChangeListener by
     * enableSubtitles and disableSubtitles.
     */
    private var internalOnSubtitlesChangedListener: OnSubtitlesChangeListener = OnSubtitlesChangeListener.Empty
    private var mOnSubtitlesChangeListener: OnSubtitlesChangeListener = OnSubtitlesChangeListener.Empty
    private var mOnDurationChangeListener: OnDurationChangeListener = OnDurationChangeListener.Empty
    private var mOnErrorListener: OnErrorListener = OnErrorListener.Empty
    private var mOnSeekingListener: OnSeekingListener = OnSeekingListener.Empty
    private var mOnNextListener: OnSkipNextListener = OnSkipNextListener.Empty
    private var mOnPreviousListener: OnSkipPreviousListener = OnSkipPreviousListener.Empty
    private var mVideoResolutionChangedListener: OnVideoResolutionChangedListener = OnVideoResolutionChangedListener.Empty
    /**
     * Used by runInMainThread; release sets it to null and nothing recreates it, so work posted
     * afterwards is dropped.
     */
    private var mainThreadHandler: Handler? = Handler(Looper.getMainLooper())

    /**
     * Created by prepareVideo and null before the first prepare and after release, which is why
     * every use goes through a safe call.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * The view set through setDisplay; it is bound to the player only when a new player instance
     * is built.
     */
    private var simpleExoPlayerView: StyledPlayerView? = null

    /**
     * Built together with exoPlayer and holds both the quality and the subtitle parameters.
     */
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Shared by the player, the media data sources and the DRM license callback, so it must exist
     * before buildMediaSource or buildDrmSessionManagerV18 runs; prepareVideo sets it first.
     */
    private lateinit var bandwidthMeter: DefaultBandwidthMeter
    /**
     * Kept so startAfterBehindLiveException can reload the same source without rebuilding it.
     */
    private lateinit var currentMediaSource: MediaSource

    /**
     * The manual quality picked by selectQuality; null means automatic selection.
     */
    private var selectedVideoProps: VideoProperties? = null
    private var selectedSubtitle: Subtitle? = null
    /**
     * An error raised while the state is ADVERT is parked here and reported by the next start()
     * instead of immediately.
     */
    private var errorWhenAdvert: com.google.android.exoplayer2.PlaybackException? = null

    /**
     * Handle of the reporting coroutine; isTimerStarted stops startTimer from launching a second
     * one.
     */
    private var mTimer: Job? = null

    private var isTimerStarted = false
    /**
     * isBuffering tracks rebuffering after preparation; isPreparing is true from prepare until the
     * first STATE_READY and suppresses buffering reports meanwhile.
     */
    private var isBuffering = false
    private var isPreparing = false
    /**
     * Most recent error built by processError; no method here clears it, so it survives later
     * successful playback.
     */
    private var lastError: PlayerError? = null

    /**
     * Changes only through setState, which skips duplicate values.
     */
    var currentState = State.NULL
        private set

    /**
     * Subtitles not yet visited by selectNextSubtitle; setUpSubtitles refills it after each
     * preparation.
     */
    private val subtitlesQueue: Queue<Subtitle> = LinkedList()

    /**
     * Makes setUpSubtitles switch subtitles off once, at the first preparation that has mapped
     * track info.
     */
    private var isFirstInit = true

    /**
     * ADVERT, RESTRICTION and GEO_BLOCKED are only set from outside through setState; start,
     * pause, prepareVideo and the prepared path keep them, while stop, processError, playback end
     * and startAfterBehindLiveException overwrite them.
     */
    enum class State {
        NULL,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        PLAYBACK_COMPLETED,
        ERROR,
        ADVERT,
        RESTRICTION,
        GEO_BLOCKED
    }

    enum class ErrorCode {
        ADVERT, MAIN_VIDEO, NETWORK, LIVE_STREAM, REMOTE_CONFIG
    }

    // ----------------------------------------------
    //                  QUALITIES
    // ----------------------------------------------

    private val qualityRules = QualityRules()

    /**
     * These setters only store limits in qualityRules; nothing here rebuilds track parameters, so
     * they matter only when setAutoQuality or select next read qualityRules.
     */
    internal fun setMaxResolution(height: Int, width: Int) {
        qualityRules.setMaxResolution(height, width)
    }

    internal fun setForceCappingBitrate(bitrate: Int?) {
        qualityRules.setForceCappingBitrate(bitrate)
    }

    internal fun setAestheteCappingBitrate(bitrate: Int?) {
        qualityRules.setAestheteCappingBitrate(bitrate)
    }

    /**
     * Returns the manual choice, or null while quality is automatic.
     */
    fun getSelectedVideoProperties(): VideoProperties? = selectedVideoProps

    /**
     * Lists every format of every group in the video renderer, highest bitrate first; duplicates
     * are kept and the list is empty before tracks are mapped.
     */
    fun getAvailableVideoProperties(): List<VideoProperties> {
        val videoPropertiesList = ArrayList<VideoProperties>()

        val info: MappingTrackSelector.MappedTrackInfo? = trackSelector?.currentMappedTrackInfo
        if (info != null) {
            val trackGroups: TrackGroupArray = getTrackGroupArray(info, C.TRACK_TYPE_VIDEO)
            for (groupIndex in 0 until trackGroups.length) {
                val trackGroup: TrackGroup = trackGroups[groupIndex]
                for (trackIndex in 0 until trackGroup.length) {
                    val format: Format = trackGroup.getFormat(trackIndex)
                    val videoProperties = VideoProperties(format.height, format.width, format.bitrate)
                    videoPropertiesList.add(videoProperties)
                    Loggi.d(TAG, "VideoProperties [$trackIndex]${Format.toLogString(format)}")
                }
            }
        }

        // Example: formats at 800000, 3000000 and 1500000 come back as 3000000, 1500000, 800000.
        return videoPropertiesList.sortedByDescending { it.bitrate }
    }

    /**
     * Builds one Subtitle per text format, logs and drops those whose isValid is false, and keeps
     * the renderer's group and track order.
     */
    fun getAvailableSubtitles(): List<Subtitle> {
        val subtitlesList = ArrayList<Subtitle>()

        val info: MappingTrackSelector.MappedTrackInfo? = trackSelector?.currentMappedTrackInfo
        if (info != null) {
            val trackGroups: TrackGroupArray = getTrackGroupArray(info, C.TRACK_TYPE_TEXT)

            for (groupIndex in 0 until trackGroups.length) {
                val trackGroup: TrackGroup = trackGroups[groupIndex]
                for (trackIndex in 0 until trackGroup.length) {
                    val format: Format = trackGroup.getFormat(trackIndex)
                    val subtitles = Subtitle(Format.toLogString(format), format.language)
                    if (subtitles.isValid) {
                        subtitlesList.add(subtitles)
                    } else {
                        Loggi.w(TAG, "Caption $subtitles is not valid")
                    }
                }
            }
        }

        return subtitlesList
    }

    /**
     * Returns the groups of the first renderer whose type equals trackType, or an empty array when
     * none matches or the player is null.
     */
    private fun getTrackGroupArray(info: MappingTrackSelector.MappedTrackInfo, trackType: Int): TrackGroupArray {
        var trackGroupArray = TrackGroupArray()
        for (rendererIndex in 0 until info.rendererCount) {
            if (exoPlayer?.getRendererType(rendererIndex) == trackType) {
                trackGroupArray = info.getTrackGroups(rendererIndex)
                break
            }
        }
        return trackGroupArray
    }

    /**
     * Position and item index fall back to 0 both when there is no player and when the player
     * throws.
     */
    fun getCurrentPosition(): Long {
        return exoPlayer?.let {
            try {
                it.currentPosition
            } catch (e: Exception) {
                Loggi.e(TAG, e.message)
                0L
            }
        } ?: 0L
    }

    fun getCurrentWindowIndex(): Int {
        return exoPlayer?.let {
            try {
                it.currentMediaItemIndex
            } catch (e: Exception) {
                Loggi.e(TAG, e.message)
                0
            }
        } ?: 0
    }

    /**
     * Buffered position, buffered duration and duration all read 0 when there is no player.
     */
    fun getBufferedPosition(): Long = exoPlayer?.bufferedPosition ?: 0

    fun getTotalBufferedDuration(): Long = exoPlayer?.totalBufferedDuration ?: 0

    /**
     * Must be called before prepareVideo builds the player; a view set later is not attached by
     * this class.
     */
    fun setDisplay(holder: StyledPlayerView?) {
        simpleExoPlayerView = holder
    }

    fun getBitrate(): Int = exoPlayer?.videoFormat?.bitrate ?: 0

    /**
     * Returns the selector's configured maximum video bitrate, the cap written by setAutoQuality,
     * not a measured bandwidth.
     */
    fun getBandwidth(): Long = trackSelector?.parameters?.maxVideoBitrate?.toLong() ?: 0

    fun getDuration(): Long = exoPlayer?.duration ?: 0

    /**
     * The value is assigned to ExoPlayer.repeatMode, so it takes the Player.REPEAT_MODE_*
     * constants.
     */
    fun setPlayerRepeatable(repeatableMode: Int) {
        exoPlayer?.repeatMode = repeatableMode
    }

    /**
     * Identity comparison on the enum skips repeats, so the state listener only hears real
     * transitions.
     */
    fun setState(state: State) {
        if (currentState === state) {
            return
        }
        currentState = state
        mOnStateChangedListener.onStateChanged(state)
    }

    /**
     * Duration and position are read inside the main-dispatcher coroutine, so they reflect the
     * moment it runs, and the call is usable from the background timer loop.
     */
    fun sendTimeInfoToVideoPanel() {
        exoPlayer?.let {
            GlobalScope.launch(Dispatchers.Main) {
                mVideoPlayerListener.updateTimeInfo(
                    it.duration.toInt(),
                    it.currentPosition.toInt()
                )
            }
        }
    }

    /**
     * getBufferingSate and isBufferingActive return the same flag.
     */
    fun getBufferingSate(): Boolean = isBuffering

    fun getLastError(): PlayerError? = lastError

    /**
     * Order matters: stop the timer, stop and release the player, publish NULL while the state
     * listener is still attached, then drop the handler and replace every listener with its Empty
     * object.
     */
    fun release() {
        stopTimer()
        exoPlayer?.stop()
        exoPlayer?.release()
        setState(State.NULL)
        exoPlayer = null
        mainThreadHandler = null

        mVideoPlayerListener = PlayerCallbacks.Empty
        mOnMetadataChangeListener = OnMetadataChangeListener.Empty
        mOnStateChangedListener = OnStateChangedListener.Empty
        mOnVolumeChangedListener = OnVolumeChangedListener.Empty
        mOnBufferingChangedListener = OnBufferingChangedListener.Empty
        mOnFetchAvailableQualitiesListener = OnFetchAvailableQualitiesListener.Empty
        mOnSubtitlesAvailableListener = OnSubtitlesAvailableListener.Empty
        internalOnSubtitlesChangedListener = OnSubtitlesChangeListener.Empty
        mOnSubtitlesChangeListener = OnSubtitlesChangeListener.Empty
        mOnDurationChangeListener = OnDurationChangeListener.Empty
        mOnErrorListener = OnErrorListener.Empty
        mOnSeekingListener = OnSeekingListener.Empty
        mOnNextListener = OnSkipNextListener.Empty
        mOnPreviousListener = OnSkipPreviousListener.Empty
        mVideoResolutionChangedListener = OnVideoResolutionChangedListener.Empty
    }

    /**
     * Starts or resumes by setting playWhenReady; when an error was deferred during an advert it
     * is reported through processError instead and playback is not started.
     */
    fun start() {
        try {
            if (errorWhenAdvert != null) {
                processError(errorWhenAdvert)
                errorWhenAdvert = null
                return
            }

            exoPlayer?.playWhenReady = true

            val playbackState = exoPlayer?.playbackState

            // Captured before setState so that leaving PAUSED calls onResume, while any other
            // starting state calls onStarted.
            val isPaused: Boolean = currentState == State.PAUSED

            if (!(currentState == State.ADVERT || currentState == State.RESTRICTION || currentState == State.GEO_BLOCKED)) {
                setState(State.STARTED)
            }

            // The timer runs even when ADVERT, RESTRICTION or GEO_BLOCKED is kept as the state.
            startTimer()

            if (isPaused) mVideoPlayerListener.onResume()
            else mVideoPlayerListener.onStarted()
        } catch (e: Exception) {
            Loggi.e(TAG, e.message)
        }
    }

    fun pause() {
        try {
            // The timer is stopped before playWhenReady is cleared so the loop sends no further
            // updates once paused.
            stopTimer()

            exoPlayer?.playWhenReady = false
            val isEnded = exoPlayer?.playbackState == Player.STATE_ENDED

            if (!(currentState == State.ADVERT || currentState == State.RESTRICTION || currentState == State.GEO_BLOCKED)) {
                setState(State.PAUSED)
            }

            mVideoPlayerListener.onPause()
        } catch (e: Exception) {
            Loggi.e(TAG, e.message)
        }
    }

    /**
     * Seeks in the current item, reports seeking true, re-sends onPause or onStarted according to
     * the current state and pushes fresh time info.
     */
    fun seekTo(position: Long) {
        try {
            exoPlayer?.seekTo(position)
            mOnSeekingListener.onSeeking(true)
            if (currentState === State.PAUSED) {
                mVideoPlayerListener.onPause()
            } else {
                mVideoPlayerListener.onStarted()
            }
            sendTimeInfoToVideoPanel()
        } catch (e: Exception) {
            Loggi.e(TAG, e.message)
        }
    }

    /**
     * Same as seekTo(Long) but also selects the media item by windowIndex.
     */
    fun seekTo(position: PlaybackPosition) {
        try {
            exoPlayer?.seekTo(position.windowIndex, position.positionMs)
            mOnSeekingListener.onSeeking(true)
            if (currentState === State.PAUSED) {
                mVideoPlayerListener.onPause()
            } else {
                mVideoPlayerListener.onStarted()
            }
            sendTimeInfoToVideoPanel()
        } catch (e: Exception) {
            Loggi.e(TAG, e.message)
        }
    }

    /**
     * Stops without releasing: player and selector stay for the next prepareVideo, and STOPPED is
     * set even over ADVERT.
     */
    fun stop() {
        try {
            stopTimer()
            exoPlayer?.stop()
            setState(State.STOPPED)
        } catch (e: Exception) {
            Loggi.e(TAG, e.message)
        }
    }

    /**
     * next and previous do no player work; they only forward to the skip listeners.
     */
    fun next() {
        mOnNextListener.onNext()
    }

    fun previous() {
        mOnPreviousListener.onPrevious()
    }

    fun getVolume(): Float = exoPlayer?.volume ?: 0f

    /**
     * Notifies only on a real change, sending true for any non-zero volume. Example: 0.5 to 0
     * sends false, 0 to 0.5 sends true, 0.5 to 0.8 sends true. With no player nothing is notified
     * or set.
     */
    fun setVolume(volume: Float) {
        try {
            exoPlayer?.volume?.let {
                if (volume != it) {
                    val volumeMuted = volume == 0f
                    mVideoPlayerListener.onMute(!volumeMuted)
                    mOnVolumeChangedListener.onVolumeChanged(!volumeMuted)
                }
            }
            exoPlayer?.volume = volume
        } catch (e: Exception) {
            Loggi.e(TAG, e.message)
        }
    }

    /**
     * The level muteVolume replaced, used by restoreVolume; it starts at 1.
     */
    var beforeMuteVolume = 1f

    fun muteVolume() {
        // Does nothing when already muted, so a second mute keeps the saved level. Example: at
        // 0.6, mute saves 0.6 and sets 0, and restoreVolume later sets 0.6.
        if (exoPlayer?.volume == 0f) return
        beforeMuteVolume = exoPlayer?.volume ?: 1f
        setVolume(0f)
    }

    fun restoreVolume() {
        // Acts only while the volume is exactly 0; with no player the null comparison fails and
        // nothing happens.
        if (exoPlayer?.volume != 0f) return
        setVolume(beforeMuteVolume)
    }

    /**
     * Setting manual quality by user request. On successful selection, saves the selected
     * properties to the model object and overrides auto-quality; otherwise falls back to auto quality.
     */
    fun selectQuality(quality: Quality): Boolean {
        // qualityRules.select chooses from the bitrate-sorted list; a null result clears the
        // manual choice and falls back to automatic quality.
        val selectedProperties = qualityRules.select(quality, getAvailableVideoProperties())
        if (selectedProperties == null) {
            selectedVideoProps = null
            setAutoQuality()
            return false
        } else {
            selectedVideoProps = selectedProperties
            setManualQuality()
            return true
        }
    }

    fun isBufferingActive(): Boolean = isBuffering

    /**
     * Pins the track that matches selectedVideoProps with a selection override; when no track
     * matches, parameters are left as they were.
     */
    private fun setManualQuality() {
        val info: MappingTrackSelector.MappedTrackInfo? = trackSelector?.currentMappedTrackInfo
        if (info != null) {
            val videoTracks: TrackGroupArray = getTrackGroupArray(info, C.TRACK_TYPE_VIDEO)
            val trackIndex: TrackIndex? = getTrackIndex(videoTracks)
            if (trackIndex != null
                && trackIndex.isGroupFound()
                && trackIndex.isTrackFound()
            ) {
                Loggi.e(TAG, "Switched to=" + trackIndex.bitrateKbs)
                // A single-track override fixes the video renderer to that track, so adaptive
                // switching stops until setAutoQuality clears overrides.
                val selectionOverride = DefaultTrackSelector.SelectionOverride(
                    trackIndex.groupIndex,
                    trackIndex.trackIndex
                )
                trackSelector
                    ?.buildUponParameters()
                    ?.setSelectionOverride(trackIndex.groupIndex, videoTracks, selectionOverride)
                    ?.let { trackSelector?.setParameters(it) }
            }
        }
    }

    /**
     * Setting auto quality
     */
    private fun setAutoQuality() {
        // Clears every override, then applies the caps from qualityRules: the maximum video size
        // only when one is set, the maximum bitrate always.
        trackSelector
            ?.buildUponParameters()
            ?.run {
                clearSelectionOverrides()
                qualityRules.getMaxResolution()?.let {
                    setMaxVideoSize(it.width, it.height)
                }
                setMaxVideoBitrate(qualityRules.getMaxBitrate())
            }
            ?.let { trackSelector?.setParameters(it) }
    }

    fun setInternalOnSubtitlesChangedListener(internalOnSubtitlesChangedListener: OnSubtitlesChangeListener?) {
        this.internalOnSubtitlesChangedListener = internalOnSubtitlesChangedListener ?: OnSubtitlesChangeListener.Empty
    }

    /**
     * Looks only in group 0 and matches on bitrate alone; the first equal bitrate wins. Example:
     * selected bitrate 1500000 against formats 800000, 1500000 returns TrackIndex(0, 1, 1500000).
     */
    private fun getTrackIndex(rendererTrackGroups: TrackGroupArray): TrackIndex? {
        if (selectedVideoProps == null) return null
        val group: TrackGroup = rendererTrackGroups[0]
        for (i in 0 until group.length) {
            val format: Format = group.getFormat(i)
            if (selectedVideoProps != null
                && selectedVideoProps!!.bitrate == format.bitrate
            ) {
                return TrackIndex(0, i, format.bitrate)
            }
        }
        return null
    }

    /**
     * Swaps the sides for 90 or 270 degree rotation. Example: a 1920x1080 format rotated 90 gives
     * Resolution(1080, 1920); with no video format the result is 0x0.
     */
    fun getResolution(): Resolution {
        var width = 0
        var height = 0
        exoPlayer?.videoFormat?.let {
            width = it.width
            height = it.height
            val rotationDegrees = it.rotationDegrees
            if (rotationDegrees == 90 || rotationDegrees == 270) {
                width = it.height
                height = it.width
            }
        }
        return Resolution(width, height)
    }

    /**
     * Reuses the player unless none exists or needNewPlayerInstance is true; the media source is
     * rebuilt on every call.
     */
    fun prepareVideo(
        context: Context,
        needNewPlayerInstance: Boolean,
        sourceInfo: SourceInfo,
        drmInfo: DrmInfo?,
        loadControlsProperties: LoadControlsProperties
    ) {
        // A new player gets a fresh meter, so bandwidth estimates do not carry across instances.
        if (!::bandwidthMeter.isInitialized || exoPlayer == null || needNewPlayerInstance) {
            bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
        }
        // Seeds the automatic bitrate cap from the source's initialBitrate before any track
        // selection runs.
        qualityRules.setMaxBitrateForAutoQuality(sourceInfo.initialBitrate)

        val userAgent: String
        if (mExternalUserAgent.isEmpty()) {
            userAgent = Util.getUserAgent(context, context.getString(R.string.app_name))
        } else {
            userAgent = mExternalUserAgent
        }

        if (exoPlayer == null || needNewPlayerInstance) {
            // The old player is released before its replacement is built, so only one instance
            // holds decoders.
            exoPlayer?.release()
            trackSelector = DefaultTrackSelector(
                context,
                getAdaptiveTrackSelector()
            )
            // Extension renderers are switched off, so only the default renderers are created.
            val renderersFactory: RenderersFactory = DefaultRenderersFactory(context)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
            val loadControl = initLoadControl(loadControlsProperties)
            exoPlayer = ExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector!!)
                .setLoadControl(loadControl)
                .setBandwidthMeter(bandwidthMeter)
                .build()
            // A new instance restarts from NULL; setState skips this when the state already is
            // NULL.
            setState(State.NULL)
            // Added once per player instance, so reusing the player never stacks listeners.
            exoPlayer?.addListener(object : Player.Listener {

                override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                    val windowIndex: Int = getCurrentWindowIndex()
                    val window = Timeline.Window()
                    timeline.getWindow(windowIndex, window)
                    // Example: windowStartTimeMs 50000 and position 2000 give a timestamp of
                    // 52000.
                    val timestamp = window.windowStartTimeMs + getCurrentPosition()
                    sendCurrentTimestamp(timestamp)
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    // Buffering during preparation is ignored; any other state clears an active
                    // flag, so READY, ENDED or IDLE all end a buffering episode.
                    if (playbackState == Player.STATE_BUFFERING && !isPreparing) {
                        isBuffering = true
                        mOnBufferingChangedListener.onBufferingChanged(isBuffering)
                    } else if (isBuffering) {
                        isBuffering = false
                        mOnBufferingChangedListener.onBufferingChanged(isBuffering)
                    }

                    // Only the first READY after prepare runs this path, which publishes duration,
                    // qualities and subtitles, then applies subtitle setup.
                    if (isPreparing && playbackState == Player.STATE_READY) {
                        isPreparing = false
                        if (!(currentState == State.ADVERT || currentState == State.RESTRICTION || currentState == State.GEO_BLOCKED)) {
                            setState(State.PREPARED)
                        }
                        mVideoPlayerListener.onPrepared()
                        mOnDurationChangeListener.onDurationChange(getDuration())
                        mOnFetchAvailableQualitiesListener.onFetchAvailableQualities(Quality.getList())
                        val availableSubtitles = getAvailableSubtitles()
                        mOnSubtitlesAvailableListener.onSubtitlesAvailable(availableSubtitles)
                        // onSubtitlesReceived gets true when at least one valid subtitle exists.
                        mVideoPlayerListener.onSubtitlesReceived(availableSubtitles.isNotEmpty())
                        setUpSubtitles(availableSubtitles)
                    }

                    // On ENDED, PLAYBACK_COMPLETED is set even over ADVERT, the timer stops and
                    // one last time update is pushed.
                    if (playbackState == Player.STATE_ENDED) {
                        setState(State.PLAYBACK_COMPLETED)
                        stopTimer()
                        sendTimeInfoToVideoPanel()
                        mVideoPlayerListener.onPlaybackComplete()
                    }
                }

                override fun onPlayerError(error: com.google.android.exoplayer2.PlaybackException) {
                    // During ADVERT the error is stored and reported by the next start(); in every
                    // other state it goes straight to processError.
                    if (currentState == State.ADVERT) {
                        errorWhenAdvert = error
                    } else {
                        processError(error)
                    }
                }

                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    mVideoResolutionChangedListener.onVideoResolutionChanged(videoSize.width, videoSize.height)
                }
            })
            // Prepare loads without playing; start() turns playback on.
            exoPlayer?.playWhenReady = false

            // Subtitles are drawn at a fixed 16sp, ignoring font sizes embedded in the stream.
            simpleExoPlayerView?.let {
                it.player = exoPlayer
                it.subtitleView?.setApplyEmbeddedFontSizes(false)
                it.subtitleView?.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
            }
        }

        val videoUri = Uri.parse(sourceInfo.videoUrl.getComplete())
        val fileType = StringUtils.convertVideoTypeToExtension(sourceInfo.videoType)
        // A DRM manager is built only when drmInfo is given, and buildMediaSource attaches it only
        // to DASH sources.
        val drmSessionManager: DrmSessionManager? = if (drmInfo == null) null else getDrmSessionManager(drmInfo, userAgent)
        currentMediaSource = buildMediaSource(userAgent, videoUri, fileType, drmSessionManager)
        // Must be set before prepare() so the listener treats the first READY as preparation
        // finishing and ignores buffering until then.
        isPreparing = true
        if (!(currentState == State.ADVERT || currentState == State.RESTRICTION || currentState == State.GEO_BLOCKED)) {
            setState(State.PREPARING)
        }
        mVideoPlayerListener.onPreparing()
        exoPlayer?.setMediaSource(currentMediaSource)
        exoPlayer?.prepare()
    }

    /**
     * Returns null below API 19 or when the scheme is unsupported on the device; the source is
     * then built without a DRM manager.
     */
    private fun getDrmSessionManager(drmInfo: DrmInfo, userAgent: String): DrmSessionManager? {
        if (Build.VERSION.SDK_INT < 19) {
            return null
        }
        var drmSessionManager: DrmSessionManager? = null
        val drmLicenseUrl: String? = drmInfo.drmLicenseUrl
        val keyRequestPropertiesArray: Array<String>? = drmInfo.drmKeyRequestProperties
        try {
            drmSessionManager = buildDrmSessionManagerV18(
                DrmUtils.getDrmUuid(drmInfo.drmScheme),
                drmLicenseUrl,
                keyRequestPropertiesArray,
                userAgent
            )
        } catch (e: UnsupportedDrmException) {
            Loggi.e("UnsupportedDrmException: ", e)
        }
        return drmSessionManager
    }

    /**
     * keyRequestPropertiesArray is read as name, value pairs and a trailing odd element is
     * ignored. Example: five elements set pairs 0-1 and 2-3, and the loop stops at i = 4 because 4
     * < 4 fails.
     */
    @Throws(UnsupportedDrmException::class)
    private fun buildDrmSessionManagerV18(
        uuid: UUID,
        licenseUrl: String?, keyRequestPropertiesArray: Array<String>?, userAgent: String
    ): DrmSessionManager {
        // License requests use the same user agent and report transfers to the shared bandwidth
        // meter.
        val httpDataSourceFactory: HttpDataSource.Factory = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setTransferListener(bandwidthMeter)
        val httpMediaDrmCallback = HttpMediaDrmCallback(licenseUrl, httpDataSourceFactory)
        if (keyRequestPropertiesArray != null) {
            var i = 0
            while (i < keyRequestPropertiesArray.size - 1) {
                httpMediaDrmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i], keyRequestPropertiesArray[i + 1])
                i += 2
            }
        }

        // FrameworkMediaDrm.newInstance throws UnsupportedDrmException for an unsupported UUID,
        // which getDrmSessionManager catches.
        val mediaDrm = FrameworkMediaDrm.newInstance(uuid)
        val ami = DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(uuid, ExoMediaDrm.AppManagedProvider(mediaDrm))
            .build(httpMediaDrmCallback)

        return ami
    }

    /**
     * Arguments in the library's order: 10000 ms buffered before switching up, 25000 ms buffered
     * before switching down is no longer forced, 25000 ms kept after discarding, 0.7 of measured
     * bandwidth used, and a 0.75 buffered fraction to the live edge for switching up.
     */
    private fun getAdaptiveTrackSelector(): AdaptiveTrackSelection.Factory {
        return AdaptiveTrackSelection.Factory(
            10000,
            25000,
            25000,
            0.7f,
            0.75f,
            Clock.DEFAULT
        )
    }

    private fun processError(error: com.google.android.exoplayer2.PlaybackException?) {
        // Code 1002 reloads the source and reaches no error listener; every other code, and a null
        // error, stops the timer, sets ERROR and reports to both PlayerCallbacks and the error
        // listener.
        if (error?.errorCode == 1002) {
            startAfterBehindLiveException()
        } else {
            stopTimer()
            setState(State.ERROR)
            mVideoPlayerListener.onError(error)
            // A null error becomes ERROR_CODE_UNSPECIFIED and a missing cause message becomes an
            // empty string.
            val playerError: PlayerError = PlayerError(
                error?.errorCode ?: PlaybackException.ERROR_CODE_UNSPECIFIED,
                error?.cause?.message.orEmpty()
            )
            lastError = playerError
            mOnErrorListener.onError(playerError)
        }
    }

    /**
     * Disables the first text renderer that has tracks, clears its overrides and notifies three
     * listeners; returns false with no selector, no mapped info or no such renderer.
     */
    fun disableSubtitles(): Boolean {
        val selector = trackSelector
        if (selector != null) {
            val mappedTrackInfo = selector.currentMappedTrackInfo
            if (mappedTrackInfo != null) {
                for (i in 0 until mappedTrackInfo.rendererCount) {
                    val rendererTrackGroups = mappedTrackInfo.getTrackGroups(i)
                    if (rendererTrackGroups.isEmpty) continue
                    if (this.exoPlayer != null && this.exoPlayer?.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                        trackSelector?.let {
                            it.setParameters(
                                it.buildUponParameters()
                                    .setRendererDisabled(i, true)
                                    .clearSelectionOverrides(i)
                                    .build()
                            )
                        }
                        mOnSubtitlesChangeListener.onSubtitlesChange(false)
                        internalOnSubtitlesChangedListener.onSubtitlesChange(false)
                        mVideoPlayerListener.onSubtitlesChanged(null)
                        selectedSubtitle = null
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Re-enables the first text renderer with tracks, passes the label as the preferred text
     * language and clears overrides so that preference decides; returns false for a null or
     * invalid subtitle or when no renderer is found.
     */
    fun enableSubtitles(subtitles: Subtitle?): Boolean {
        if (subtitles == null || !subtitles.isValid) return false
        val selector = trackSelector
        if (selector != null) {
            val mappedTrackInfo = selector.currentMappedTrackInfo
            if (mappedTrackInfo != null) {
                for (i in 0 until mappedTrackInfo.rendererCount) {
                    val rendererTrackGroups = mappedTrackInfo.getTrackGroups(i)
                    if (rendererTrackGroups.length == 0 || exoPlayer == null) continue
                    if (this.exoPlayer != null && this.exoPlayer?.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                        trackSelector?.let {
                            it.setParameters(
                                it.buildUponParameters()
                                    .setRendererDisabled(i, false)
                                    .setPreferredTextLanguage(subtitles.label)
                                    .clearSelectionOverrides(i)
                                    .build()
                            )
                        }
                        mOnSubtitlesChangeListener.onSubtitlesChange(true)
                        internalOnSubtitlesChangedListener.onSubtitlesChange(true)
                        mVideoPlayerListener.onSubtitlesChanged(subtitles)
                        selectedSubtitle = subtitles
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Cycles subtitles with an off step between rounds. Example with [en, ru] queued: calls give
     * en, then ru, then the empty queue is refilled with [en, ru] and subtitles turn off; the next
     * call gives en.
     */
    fun selectNextSubtitle() {
        val nextSubtitle = subtitlesQueue.poll()
        if (nextSubtitle != null) {
            enableSubtitles(nextSubtitle)
        } else {
            val listOfSubtitles = getAvailableSubtitles()
            subtitlesQueue.addAll(listOfSubtitles)
            disableSubtitles()
        }
    }

    /**
     * Unlike disableSubtitles it disables every text renderer with tracks and notifies no
     * listener; isFirstInit clears only when mapped info exists, so the next preparation retries.
     */
    private fun disableSubtitlesOnInit() {
        val selector = trackSelector
        if (selector != null) {
            val mappedTrackInfo = selector.currentMappedTrackInfo
            if (mappedTrackInfo != null) {
                for (i in 0 until mappedTrackInfo.rendererCount) {
                    val rendererTrackGroups = mappedTrackInfo.getTrackGroups(i)
                    if (rendererTrackGroups.isEmpty) continue
                    if (this.exoPlayer != null && this.exoPlayer?.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                        trackSelector?.let {
                            it.setParameters(it.buildUponParameters().setRendererDisabled(i, true).clearSelectionOverrides(i).build())
                        }
                        selectedSubtitle = null
                    }
                }
                isFirstInit = false
            }
        }
    }

    /**
     * Runs on each preparation: applies the one-time disable, refills the queue and re-enables a
     * previously selected subtitle that is still present.
     */
    private fun setUpSubtitles(listOfSubtitles: List<Subtitle>) {
        if (isFirstInit) disableSubtitlesOnInit()
        subtitlesQueue.clear()
        subtitlesQueue.addAll(listOfSubtitles)
        selectedSubtitle?.let {
            if (listOfSubtitles.isEmpty()) return
            // Polls until the earlier selection is found, leaving only the subtitles after it so
            // selectNextSubtitle continues from there; when absent the queue ends empty.
            while (subtitlesQueue.isNotEmpty()) {
                if (it == subtitlesQueue.poll()) {
                    enableSubtitles(it)
                    break
                }
            }
        }
    }

    private fun buildMediaSource(
        userAgent: String,
        uri: Uri,
        overrideExtension: String?,
        drmSessionManager: DrmSessionManager?
    ): MediaSource {
        // An explicit extension overrides URI inference. Example: m3u8 is inferred from .m3u8 as
        // TYPE_HLS; a null or empty extension infers from the URI.
        val type = if (TextUtils.isEmpty(overrideExtension)) Util.inferContentType(uri) else Util.inferContentType("." + overrideExtension)
        val dataSourceFactory = buildDataSourceFactory(userAgent, bandwidthMeter)
        var mediaItem = MediaItem.fromUri(uri)
        return when (type) {
            C.TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(mediaItem)
            C.TYPE_DASH -> {
                val defaultMediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
                if (drmSessionManager != null) {
                    defaultMediaSourceFactory.setDrmSessionManagerProvider { drmSessionManager }
                }
                defaultMediaSourceFactory.createMediaSource(mediaItem)
            }
            // Content matching no other type loads progressively; DRM is attached neither here nor
            // for HLS.
            C.TYPE_OTHER -> ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(mediaItem)
            else -> {
                // prepareVideo does not catch this, so the exception reaches its caller before
                // isPreparing or the state changes.
                throw IllegalStateException("Unsupported type: $type")
            }
        }
    }

    /**
     * Reloads currentMediaSource with resetPosition true and prepares again, setting PREPARING
     * even over ADVERT, RESTRICTION or GEO_BLOCKED; isPreparing makes the next READY rerun the
     * prepared callbacks.
     */
    private fun startAfterBehindLiveException() {
        stopTimer()
        isPreparing = true
        setState(State.PREPARING)
        mVideoPlayerListener.onPreparing()
        exoPlayer?.seekTo(-1L)
        exoPlayer?.setMediaSource(currentMediaSource, true)
        exoPlayer?.prepare()
    }

    /**
     * Custom durations apply only when properties exist and are valid, and then also prioritize
     * time over size; otherwise a preset of 4000 ms minimum, 5000 ms maximum, 1500 ms before
     * playback and 3000 ms after a rebuffer is returned.
     */
    private fun initLoadControl(loadControlsProperties: LoadControlsProperties): DefaultLoadControl {
        // lazy builds and logs the preset only when the custom branch is not taken.
        val loadControl: DefaultLoadControl by lazy {
            val gcTag = "Create MINIMUM buffering time load control settings"
            Loggi.w(TAG, gcTag)
            val defaultLoadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    4000,
                    5000,
                    1500,
                    3000
                )
                .build()
            defaultLoadControl
        }

        if (!loadControlsProperties.hasNoProperties() && loadControlsProperties.isValid()) {
            val gcTag = "Create CUSTOM buffering time load control settings: $loadControlsProperties"
            Loggi.w(TAG, gcTag)
            val defaultLoadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    loadControlsProperties.minBufferMs,
                    loadControlsProperties.maxBufferMs,
                    loadControlsProperties.bufferForPlaybackMs,
                    loadControlsProperties.bufferForPlaybackAfterRebufferMs
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
            return defaultLoadControl
        }
        return loadControl
    }

    private fun buildDataSourceFactory(
        userAgent: String,
        bandwidthMeter: DefaultBandwidthMeter
    ): DataSource.Factory {
        // DefaultDataSource also handles non-HTTP URIs; getInstance() must be non-null here, or
        // the !! throws during prepareVideo.
        return DefaultDataSource.Factory(
            ValvoroSDK.getInstance()!!,
            buildHttpDataSourceFactory(userAgent, bandwidthMeter)
        ).setTransferListener(bandwidthMeter)
    }

    private fun buildHttpDataSourceFactory(
        userAgent: String,
        bandwidthMeter: DefaultBandwidthMeter
    ): HttpDataSource.Factory {
        // Connect and read timeouts are 8000 ms each; transfers feed the bandwidth meter used for
        // adaptive selection.
        val httpDataSourceFactory: HttpDataSource.Factory = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setTransferListener(bandwidthMeter)
            .setConnectTimeoutMs(8000)
            .setReadTimeoutMs(8000)
        return httpDataSourceFactory
    }

    private fun startTimer() {
        if (!isTimerStarted) {
            isTimerStarted = true
            // Runs on GlobalScope's default dispatcher, so player reads go through the main
            // dispatcher or handler; each pass takes about one second because of the 1000 ms
            // delay.
            mTimer = GlobalScope.launch {
                while (this.isActive) {
                    sendTimeInfoToVideoPanel()
                    // Reports the current timeline timestamp; the player is only accessed on the main thread
                    runInMainThread {
                        exoPlayer?.currentTimeline?.let { timeline ->
                            if (!timeline.isEmpty) {
                                val window = timeline.getWindow(getCurrentWindowIndex(), Timeline.Window())
                                sendCurrentTimestamp(window.windowStartTimeMs + getCurrentPosition())
                            }
                        }
                    }
                    delay(1000)
                }
            }
        }
    }

    /**
     * Drops the payload silently once release has nulled the handler.
     */
    private fun runInMainThread(payload: () -> Unit) {
        mainThreadHandler?.post { payload() }
    }

    /**
     * The same timestamp goes to the metadata listener and to PlayerCallbacks.onTimeLineChanged.
     */
    fun sendCurrentTimestamp(timestamp: Long) {
        mOnMetadataChangeListener.onMetadataChanged(timestamp)
        mVideoPlayerListener.onTimeLineChanged(timestamp)
    }

    /**
     * Cancellation takes effect at the loop's next delay; an update already launched by
     * sendTimeInfoToVideoPanel can still arrive.
     */
    private fun stopTimer() {
        if (isTimerStarted) {
            isTimerStarted = false
            mTimer?.cancel()
        }
    }
}
