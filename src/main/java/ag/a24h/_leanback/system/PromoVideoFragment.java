/*
 * Ties a muted, looping ExoPlayer to the fragment's start and stop. onCreateView prepares the
 * player view without controls, onStart builds and starts a player from playUrl, and onStop
 * releases it, so a player exists only while the fragment is started. playUrl has to be set before
 * onStart; a URL set later is played only from the next start.
 */
package ag.a24h._leanback.system;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

/**
 * Background video of the login screen (video_content): plays playUrl muted and in a loop.
 * "promo_play_start" is raised once the first frame is ready (the still promo image is hidden
 * then), "playback_error" when the video cannot be played.
 */
public class PromoVideoFragment extends Base24hFragment {
    private final static String TAG = PromoVideoFragment.class.getSimpleName();

    protected String playUrl;
    protected ExoPlayer player;
    protected StyledPlayerView playerView;
    /**
     * Set on the first ready state and never reset, so promo_play_start is raised only once per
     * fragment instance, even across a stop and a restart.
     */
    private boolean started = false;

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_promo_video, container, false);
        playerView = mMainView.findViewById(R.id.promo_video);
        playerView.setUseController(false);
        return mMainView;
    }

    @Override
    public void onStart() {
        super.onStart();
        play();
    }

    @Override
    public void onStop() {
        release();
        super.onStop();
    }

    protected void play() {
        // Does nothing without a URL or a context, or while a player already exists, so a second
        // call cannot create a second player.
        if (playUrl == null || playUrl.isEmpty() || getContext() == null || player != null) return;
        Log.i(TAG, "play: " + playUrl);
        player = new ExoPlayer.Builder(getContext()).build();
        player.setVolume(0f);
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY && !started) {
                    started = true;
                    action("promo_play_start", 0L);
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                Log.i(TAG, "error: " + error.getMessage());
                action("playback_error", error.errorCode);
                // Releasing after an error leaves player null, so the next onStart tries the URL
                // again.
                release();
            }
        });
        playerView.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(playUrl));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    protected void release() {
        if (player != null) {
            // The view is detached before the release so that it does not keep the released
            // player.
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
    }
}
