/*
 * Wraps an ExoPlayer in an inflated layout and reports its state, playing flag and position to a
 * PlayerLayerViewDelegate. A prepare call (prepareUrl or prepareCacheUrl) builds a fresh player
 * through preparePlayer, which releases any previous player. It also starts a main-thread loop
 * that every 100 ms reports position and duration in seconds, runs the TrackAction handlers and
 * re-derives the state. Player.Listener callbacks write the same state field, whose setter
 * notifies the delegate only on a real change. Seeks requested before the player is ready are held
 * until STATE_READY, and releasePlayer stops the loop and frees the player.
 */
package ru.valvoro.ctc_android_adsdk

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToLong
import ru.valvoro.ctc_android_adsdk.cache.VideoPreLoadingService
import ru.valvoro.ctc_android_adsdk.view.TrackAction

@Deprecated(message = "Use low level exoplayer view if needed")
class PlayerLayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), Player.Listener {

    /**
     * Receives every callback; releasePlayer sets it to null.
     */
    var listener: PlayerLayerViewDelegate? = null
    /**
     * Replaced on each prepare call; null until the first one.
     */
    private var player: ExoPlayer? = null

    /**
     * Content position in milliseconds at the previous poll; updateStatus compares against it to
     * tell progress from a stall.
     */
    var lastContentPosition: Long = 0

    var isPlaying = false
        private set

    /**
     * Set when playback ends and stops updateStatus from changing anything until preparePlayer
     * resets it.
     */
    private var playDidEnd = false

    /**
     * Pending seek target in milliseconds, kept while the player is not ready; 0.0 means no
     * pending seek, so a held seek to zero is not replayed.
     */
    private var shouldSeekTo: Double = 0.0

    /**
     * Callback for the held seek, run once the delayed seek is issued.
     */
    private var shouldSeekComplete: () -> Unit = {}

    /**
     * Content duration in milliseconds as the player reports it, or 0.0 with no player.
     */
    val duration: Double
        get() {
            return player?.contentDuration?.toDouble() ?: 0.0
        }

    /**
     * The setter skips equal values, so the delegate sees each transition once.
     */
    private var state = PlayerState.NotSetURL
        set(value) {
            if (field != value) {
                field = value
                listener?.playerStateDidChanged(this, value)
            }
        }

    private var timerJob: Job? = null

    /**
     * Assigning it also calls onPlayerItemChange.
     */
    private var nextMedia: MediaSource? = null
        set(value) {
            field = value
            onPlayerItemChange()
        }

    /**
     * Handlers called with the position in seconds on each poll; the poll keeps only those whose
     * process returns true.
     */
    var pointsHandlers: ArrayList<TrackAction> = arrayListOf()

    init {
        // Inflates the layout holding the PlayerView with id playerViewV that preparePlayer binds
        // to.
        LayoutInflater.from(context).inflate(R.layout.view_player_layer_v, this, true)
        isFocusable = false
    }

    /**
     * Loads url through a progressive source whose data source factory carries a user agent built
     * from the app name plus a bandwidth meter; this only prepares, and no play call is made here.
     */
    fun prepareUrl(url: String, softwareRender: Boolean) {
        player = preparePlayer(softwareRender)
        val bandwidthMeter = DefaultBandwidthMeter.Builder(this.context).build()
        val defaultDataSourceFactory = DefaultDataSourceFactory(
                this.context,
                Util.getUserAgent(this.context, this.context.getString(R.string.app_name)),
                bandwidthMeter
        )

        val pm = ProgressiveMediaSource.Factory(defaultDataSourceFactory)
        nextMedia = pm.createMediaSource(MediaItem.fromUri(url))

        // If no media source exists, the delegate gets Error and the new player is left without
        // media.
        if (nextMedia == null) {
            listener?.playerStateDidChanged(this, PlayerState.Error)
            return
        }
        player?.setMediaSource(nextMedia!!)
        player?.prepare()
    }

    /**
     * Works like prepareUrl but reads through the preloading service's data source factory, and
     * the source checks whether to keep loading after every 512 bytes.
     */
    fun prepareCacheUrl(url: String, softwareRender: Boolean, preLoadingService: VideoPreLoadingService) {
        player = preparePlayer(softwareRender)

        val m = MediaItem.fromUri(Uri.parse(url))

        val pm = ProgressiveMediaSource.Factory(preLoadingService.getDefaultDataSourceFactory())
            .setContinueLoadingCheckIntervalBytes(512)
            .createMediaSource(m)

        nextMedia = pm

        if (nextMedia == null) {
            listener?.playerStateDidChanged(this, PlayerState.Error)
            return
        }
        player?.setMediaSource(nextMedia!!)
        player?.prepare()
    }

    /**
     * Notifies the delegate only on a change, e.g. two pause calls in a row report false once.
     */
    fun setPlaying(value: Boolean) {
        if (isPlaying != value) {
            isPlaying = value
            listener?.playerIsPlaying(this, value)
        }
    }

    /**
     * The flag is set at once, not when the player confirms.
     */
    fun pause() {
        player?.pause()
        setPlaying(false)
    }

    fun play() {
        player?.play()
        setPlaying(true)
    }

    /**
     * The player field itself is not cleared here.
     */
    fun releasePlayer() {
        timerJob?.cancel()
        player?.removeListener(this)
        listener = null
        player?.release()
    }

    private fun updateStatus() {
        // Progress since the previous poll counts as BufferFinished even if an error is set; a
        // position that did not move reads as Error or Buffering. After the end nothing changes.
        if (playDidEnd) return
        // For example, polled positions 2000 then 2100 give BufferFinished; 2100 twice gives
        // Buffering, or Error if playerError is set.
        state = when {
            (player?.contentPosition ?: 0) > lastContentPosition -> PlayerState.BufferFinished
            player?.playerError != null -> PlayerState.Error
            else -> PlayerState.Buffering
        }
        lastContentPosition = player?.contentPosition ?: 0
        // Reaching the end finishes the run through moviePlayDidEnd, which also sets playDidEnd.
        if (player?.playbackState == Player.STATE_ENDED) {
            moviePlayDidEnd()
        }

    }

    //region PlayerControls

    private fun moviePlayDidEnd() {
        if (state != PlayerState.PlayedToTheEnd) {
            // Sends a last position report in seconds before the handlers run.
            listener?.playerPlayTimeDidChange(this, (player?.contentPosition?.toDouble() ?: 0.0) / 1000, (player?.contentDuration?.toDouble() ?: 0.0) / 1000)
            // Handlers get the duration in whole seconds, because integer division runs before the
            // conversion, e.g. 15900 ms gives 15.0.
            pointsHandlers.filter {
                it.process(((player?.contentDuration ?: 0) / 1000).toDouble())
            }
        }
        state = PlayerState.PlayedToTheEnd
        setPlaying(false)
        playDidEnd = true
    }

    fun seek(position: Double, onComplete: () -> Unit = {}) {
        if (player?.playbackState == Player.STATE_READY) {
            // Position is in milliseconds and is rounded, e.g. 1500.6 becomes 1501. Before the
            // player is ready the seek and onComplete wait for STATE_READY.
            player?.seekTo(position.roundToLong())
            onComplete()
        } else {
            // A later call made before readiness overwrites the earlier held seek and its
            // callback.
            shouldSeekTo = position
            shouldSeekComplete = onComplete
        }
    }

    //endregion

    //region Observers

    private fun onPlayerItemChange() {
    }

    //endregion

    private fun newSoftwareRenderFactory(): DefaultRenderersFactory {
        // Prefers extension decoders over platform ones and lets the player try another decoder if
        // one fails to start.
        return DefaultRenderersFactory(this.context.applicationContext)
            .setExtensionRendererMode(
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
            )
            .setEnableDecoderFallback(true)
            .setMediaCodecSelector { mimeType: String, requiresSecureDecoder: Boolean, requiresTunnelingDecoder: Boolean ->
                var mediaCodecInfos: List<MediaCodecInfo> =
                    MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
                // For H.264 try the decoders in reverse order
                if (MimeTypes.VIDEO_H264 == mimeType) {
                    // Reverses a copy, so the list returned by the default selector is left as it
                    // was.
                    mediaCodecInfos = ArrayList(mediaCodecInfos).apply { reverse() }
                }
                mediaCodecInfos
            }
    }

    private fun preparePlayer(softwareRender: Boolean): ExoPlayer {
        // A player from an earlier prepare is stopped and released first.
        timerJob?.cancel()
        this.player?.removeListener(this)
        this.player?.release()
        // Clears the end flag so status updates run again for the new media.
        playDidEnd = false
        val builder = ExoPlayer.Builder(context)
        if (softwareRender) {
            builder.setRenderersFactory(newSoftwareRenderFactory())
        }
        val player = builder.build()
        player.addListener(this)
        findViewById<PlayerView>(R.id.playerViewV).player = player
        // Binds the new player to the view and fits the video inside it while keeping its aspect
        // ratio.
        findViewById<PlayerView>(R.id.playerViewV).resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        // Runs on the main thread until the next prepare call or releasePlayer cancels it; the
        // loop reads the local player, not the field.
        timerJob = CoroutineScope(Dispatchers.Main).launch {
            while (true) {
                // Milliseconds become seconds, e.g. 2500 ms is reported as 2.5.
                listener?.playerPlayTimeDidChange(this@PlayerLayerView, player.contentPosition.toDouble() / 1000, player.contentDuration.toDouble() / 1000)
                // Handlers whose process returns false are dropped and not called on later polls.
                pointsHandlers = pointsHandlers.filter { it.process(player.contentPosition.toDouble() / 1000) } as ArrayList<TrackAction>
                updateStatus()
                delay(100)
            }
        }
        return player
    }

    override fun onPlayerError(error: PlaybackException) {
        // The delegate is also called directly, so it hears Error even when the state already was
        // Error.
        state = PlayerState.Error
        listener?.playerStateDidChanged(this, state)
    }

    /**
     * While the player is loading it is reported as not playing; once loaded, as playing only if
     * it is not paused.
     */
    override fun onLoadingChanged(isLoading: Boolean) {
        setPlaying(!isLoading && player?.playWhenReady == true)
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // STATE_IDLE leaves the state unchanged.
        when (playbackState) {
            Player.STATE_BUFFERING -> state = PlayerState.Buffering
            Player.STATE_READY -> {
                state = PlayerState.ReadyToPlay
                // Clearing shouldSeekTo before the seek keeps a later STATE_READY from repeating
                // it.
                if (shouldSeekTo != 0.0) {
                    val position = shouldSeekTo
                    shouldSeekTo = 0.0
                    seek(position, shouldSeekComplete)
                }
            }
            // playDidEnd stays unset here; the next poll's updateStatus re-derives the state and
            // then ends the run through moviePlayDidEnd.
            Player.STATE_ENDED -> state = PlayerState.PlayedToTheEnd
        }
    }
}
