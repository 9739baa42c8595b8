/*
 * Owns the player fragment of the playback screen. It puts a PlayerExo (the only player; ExoPlayer
 * plays HLS, DASH, progressive and the UDP stream) into the videoHolder container of
 * PlaybackManagerFragment through that fragment's child FragmentManager, and drops it again when
 * the screen pauses. It also asks for the parental PIN before age-restricted playback.
 */
package ag.a24h._leanback.playback.players;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.models.settings.AgeTime;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class PlayerSelector {
    private final static String TAG = PlayerSelector.class.getSimpleName();

    /**
     * The selector built last; PlayerBase reaches it for the PIN check.
     */
    private static PlayerSelector playerSelector;

    protected final FragmentManager fragmentManager;
    protected PlayerBase videoHolder;
    /**
     * Last position (ms) reported by the player.
     */
    protected long progress = 0;
    /**
     * The player_type preference the current player was made with.
     */
    protected boolean playerType;

    public PlayerSelector(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        playerSelector = this;
    }

    public static PlayerSelector getPlayerSelector() {
        return playerSelector;
    }

    public PlayerBase getVideoHolder() {
        return videoHolder;
    }

    /**
     * full: the normal start path, which keeps the current player when there is one (its state,
     * e.g. the first-start loader, belongs to the screen). false builds a new player, as after a
     * change of the player_type setting or a resume.
     */
    public void createPlayer(boolean full) {
        boolean type = GlobalVar.GlobalVars().getPrefBoolean("player_type", true);
        if (full && videoHolder != null && !videoHolder.isRemoving() && type == playerType) {
            Log.i(TAG, "createPlayer: keep");
            if (videoHolder.getMainView() != null)
                videoHolder.getMainView().setVisibility(View.VISIBLE);
            return;
        }
        Log.i(TAG, "createPlayer: full=" + full + " player_type=" + type);
        playerType = type;
        PlayerBase player = new PlayerExo();
        try {
            fragmentManager.beginTransaction()
                    .replace(R.id.videoHolder, player, PlayerExo.class.getSimpleName())
                    .commitAllowingStateLoss();
            videoHolder = player;
        } catch (IllegalStateException e) {
            // The screen is going away; there is no player then.
            e.printStackTrace();
            videoHolder = null;
        }
    }

    /**
     * Saves the position, stops the video and removes the player; getVideoHolder() is null until
     * the next createPlayer.
     */
    public void stop() {
        Log.i(TAG, "stop");
        PlayerBase player = videoHolder;
        videoHolder = null;
        if (player == null) return;
        try {
            player.pauseVideo();
            player.stopVideo();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        removePlayer(player);
    }

    private void removePlayer(Fragment player) {
        try {
            if (player.isAdded() && !fragmentManager.isDestroyed())
                fragmentManager.beginTransaction().remove(player).commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the video but keeps the player and its last frame.
     */
    public void stopVideo() {
        if (videoHolder != null) videoHolder.stopVideo();
    }

    /**
     * Builds a player when there is none and asks the screen to start the current item again.
     */
    public void restartPlayback() {
        Log.i(TAG, "restartPlayback: " + progress);
        if (videoHolder == null) createPlayer(false);
        GlobalVar.GlobalVars().action("restart_playback", 0);
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public long getProgress() {
        return progress;
    }

    public void parentControl(Runnable ok, Runnable cancel) {
        parentControl(PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live ?
                "channel_password_dialog" : "content_password_dialog", ok, cancel);
    }

    /**
     * Asks for the parental PIN (dialogKey names the dialog in the metrics). A right PIN opens
     * adult content for the access time and runs ok; closing the dialog runs cancel.
     */
    public void parentControl(String dialogKey, Runnable ok, Runnable cancel) {
        if (WinTools.getActivity() == null) {
            if (cancel != null) cancel.run();
            return;
        }
        int description = PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live ?
                R.string.pincode_access_channel_description : R.string.pincode_access_content_description;
        ParentControl.parentControlCheck(true, dialogKey, WinTools.getString(R.string.age_access),
                WinTools.getString(description), new ParentControlCallback() {
                    @Override
                    public void success() {
                        AgeTime.setAccessTime();
                        if (ok != null) ok.run();
                    }

                    @Override
                    public void cancel() {
                        if (cancel != null) cancel.run();
                    }
                });
    }
}
