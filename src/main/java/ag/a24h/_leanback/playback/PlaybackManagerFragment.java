/*
 * Runs the full-screen video player screen: it builds the player through PlayerSelector, resizes
 * the player container between a small preview and the whole display, and drives a controls
 * overlay, an EPG dialog and exit dialogs on top of it. Remote keys enter through
 * dispatchKeyEvent, where overlays such as ads, the restart prompt, the age view and
 * channel-number entry may take them first; the rest become named actions. Other parts of the app
 * reply through onEvent, a large switch over action strings. A one-second tick routed through
 * monitorHandler calls updateTimer, which hides idle controls. The flags epgIsShow,
 * isControlsShow, idleTime and progress are shared by all these paths.
 */
package ag.a24h._leanback.playback;

import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.R;
import ag.a24h._leanback.activities.BaseActivity;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.playback.controls.AgeFragment;
import ag.a24h._leanback.playback.controls.NumberChannelsFragment;
import ag.a24h._leanback.playback.controls.RestartPlaybackFragment;
import ag.a24h._leanback.playback.controls.SeekBarFragment;
import ag.a24h._leanback.playback.dialog.EpgPlayDialog;
import ag.a24h._leanback.playback.dialog.PlayerMoreDialog;
import ag.a24h._leanback.playback.players.PlayerBase;
import ag.a24h._leanback.playback.players.PlayerExo;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h._leanback.playback.players.ad.AdOverlay;
import ag.a24h._leanback.playback.utils.PlayStartStatus;
import ag.a24h._leanback.playback.utils.PlaybackErrorManager;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h._leanback.system.ScreenServer;
import ag.a24h.api.FailOver;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.History;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.Trailers;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.contents.StreamContent;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.property.AutoPlayback;
import ag.a24h.api.models.system.property.OnlyTV;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.advertising.AdStarter;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.system.SysKey;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PlaybackManagerFragment extends Base24hFragment {
    protected static final String TAG = "PlaybackManagerFragment";
    /**
     * Assigned in onCreateView, so getSelf, the static isPlay and getEpgIsShow reach the instance
     * whose view was built most recently; before that getSelf returns null.
     */
    private static PlaybackManagerFragment self;
    /**
     * When false, left, right and the two numeric seek keys only reclaim focus, and showControls
     * opens the EPG instead of sending show_controls.
     */
    public static boolean allowControls = true;
    /**
     * When false, hidePlayback does nothing, so neither the back chain nor a failed start can
     * leave the player.
     */
    public static boolean allowExit = true;
    public static boolean allowPlaylist = true;
    public static boolean payAvailable = true;
    /**
     * While set, the show_epg action is ignored and focus(true) schedules hidePlayback after 500
     * ms; return_epg clears it.
     */
    public static boolean noPlay;
    /**
     * Ten seconds in milliseconds: how long after the last key press updateTimer and a non-forced
     * hideControls wait before hiding the controls.
     */
    protected final long showTime = 1000*10;
    protected AgeFragment channelView;
    protected RestartPlaybackFragment restartPlaybackFragment;
    protected TimeoutControl timeoutControl;

    /**
     * Time of the last user activity. showControls(false) sets it 5 s in the future, so quickly
     * shown controls stay up 15 s: shown at t, idleTime = t+5000, hidden on the first tick where
     * now - idleTime >= 10000, that is at t+15000.
     */
    protected long idleTime;
    /**
     * When false, keys go straight to super, previewSize keeps the container at full size without
     * changing screen state, and stop_play does not show the hider.
     */
    protected boolean enable = true;
    private ScheduledExecutorService myScheduledExecutorService;
    protected FrameLayout controls;
    protected ImageView fade;
    private View channelNumber;

    /**
     * Bound to the looper of the thread that creates the fragment, so the executor's background
     * tick ends up here and updateTimer runs on that thread. It goes through getSelf(), so it
     * updates whichever instance is current.
     */
    private final Handler monitorHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            getSelf().updateTimer();
        }
    };

    protected RelativeLayout playerContainer;
    /**
     * Snapshot of the playing state, taken in onPause and when the EPG dialog is dismissed;
     * app_restart2 reads it to choose between a full restart and only re-running the parental
     * check.
     */
    boolean isPlay = false;

    protected boolean isControlsShow = false;
    protected boolean epgIsShow = false;
    protected boolean seekIsShow = false;
    /**
     * Counter sent with the epg_show metric and incremented on each report, so every opening on
     * the play page gets the next number.
     */
    protected int epg_show = 0;
    protected PlaybackManager playbackManager;
    protected PlayerSelector playerSelector;
    protected boolean isActive = false;
    /**
     * Set true by play_channel, start_object and play_stream; the EPG dismiss listener reads it to
     * decide whether to start or leave playback or only take focus back.
     */
    protected boolean playNotStart = true;
    private EpgPlayDialog epgDialog;
    protected FrameLayout hider;
    /**
     * Set by the lock_time_line action when idx is 1; while true, hideControls returns at once, so
     * neither the timer nor a forced hide can remove the controls.
     */
    protected boolean lockTimeLine = false;
    /**
     * Last position from the progress action, in milliseconds. restartPlayback divides it by 1000
     * to pass seconds, and resets it to 0 for live channels when ChannelList.playbackLive is set.
     */
    protected long progress = 0;
    /**
     * Last size reported by video_size; updateVideoSize uses it to keep the aspect ratio in the
     * non-live preview.
     */
    protected PlayerExo.VideoSizeObject currentVideoSize;
    protected PlayerMoreDialog playerMoreDialog;

    public PlaybackManagerFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView, so createPlayer can hand it the PlayerSelector as soon as
        // the selector exists.
        this.playbackManager = new PlaybackManager();
    }

    static public PlaybackManagerFragment getSelf(){
        return self;
    }

    /**
     * Returns false when there is no instance or no video holder. It relies on playerSelector
     * being set once self is set, which onCreateView's call to createPlayer provides.
     */
    static public boolean isPlay(){
        if( self != null && self.playerSelector.getVideoHolder() != null ) {
            return self.playerSelector.getVideoHolder().isPlaying();
        }
        return false;
    }

    /**
     * Sets an explicit pixel size. The cast needs the container's parent to be a FrameLayout, as
     * it is in every size method here.
     */
    public void setSize(int w, int h) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();

        lp.width = w;
        lp.height = h;
        playerContainer.setLayoutParams(lp);
        playerContainer.invalidate();
        Log.i(TAG, "w: "+w+" h: "+h);
    }

    /**
     * Disabling also removes focusability from the root view and forces the container to full
     * size. Enabling only flips the flag and does not restore focusability.
     */
    public void setEnable(boolean enable) {
        this.enable = enable;

        Log.i(TAG, "enable: "+enable);
        if( !enable ){
            mMainView.setFocusable(false);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            playerContainer.setLayoutParams(lp);
            playerContainer.invalidate();
        }
    }

    /**
     * TimeoutControl.clearTimeout is static; the null check only skips the call before
     * onCreateView has created timeoutControl.
     */
    protected void clearTimeout() {
        if( timeoutControl != null ) {
            TimeoutControl.clearTimeout();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_playback_manager, container, false);
        // Published before the child lookups and player creation, so static callers reach this
        // instance while the rest of the view is still being set up.
        self = this;

        timeoutControl = new TimeoutControl();
        init();
        if (getActivity() instanceof EventsActivity) {
            // The dialog is shown and dismissed at once, so it has gone through one show cycle
            // before showEpg first calls show(cat, ch). Outside an EventsActivity epgDialog stays
            // null.
            epgDialog = new EpgPlayDialog((EventsActivity) getActivity());
            epgDialog.show();
            epgDialog.dismiss();
        }
        channelNumber = mMainView.findViewById(R.id.number_channels);

        playerContainer = mMainView.findViewById(R.id.videoHolder);
        controls = mMainView.findViewById(R.id.player_controls);
        fade = mMainView.findViewById(R.id.player_fade);
        hider = mMainView.findViewById(R.id.hider);
        // The hider starts hidden; stop_play shows it over the stopped video and start_play hides
        // it again.
        hider(false);
        // Builds the player in full mode before the child fragments are read, so playerSelector
        // exists for the key and event paths.
        createPlayer();

        // A forced hide 100 ms later. It only acts if something has set isControlsShow in the
        // meantime, because hideControls ignores the call while the controls are hidden.
        new Handler().postDelayed(() -> hideControls(false,true), 100 );

        FragmentManager fm = getChildFragmentManager();
        // These child fragments come from the layout. dispatchKeyEvent uses
        // restartPlaybackFragment and channelView without null checks, so the layout must contain
        // them.
        restartPlaybackFragment = (RestartPlaybackFragment) fm.findFragmentById(R.id.play_from_begin);
        initSchedules();
        channelView = (AgeFragment) fm.findFragmentById(R.id.channel_age);
        NumberChannelsFragment numbers = (NumberChannelsFragment) fm.findFragmentById(R.id.number_channels);
        if( numbers != null ){
            // Channel-number entry starts hidden; it only shows when keys reach it through
            // dispatchKeyEvent.
            numbers.showControl(false);
        }
        return mMainView;
    }
    @Override
    public void onPause() {
        super.onPause();


        // Cleared first so the play_stream action, which needs isActive, no longer starts streams
        // while paused.
        isActive = false;
        if( playerSelector != null && playerSelector.getVideoHolder() != null ) {
            // Kept for app_restart2 after resume. player_pause is sent only when something was
            // playing, but the player is stopped in both cases.
            isPlay = playerSelector.getVideoHolder().isPlaying();
            Log.i(TAG, "isPause> isPlay: "+isPlay);
            if (isPlay) {
                action( "player_pause", 0 );
            }
            playerSelector.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        hider(false);
        // Cleared on every resume because while it is true dispatchKeyEvent passes every key to
        // super without handling it.
        AdStarter.isLoad = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (myScheduledExecutorService != null) {
            myScheduledExecutorService.shutdownNow();
        }
        monitorHandler.removeCallbacksAndMessages(null);
    }

    private void initSchedules() {
        try{
            // One worker thread fires every second with no initial delay. It only posts a message,
            // so all UI work runs in monitorHandler. The scheduling itself is posted, so it starts
            // after the current UI pass.
            ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
            myScheduledExecutorService = executor;
            new Handler().post(() -> {
                if (executor.isShutdown()) return;
                executor.scheduleWithFixedDelay(() -> {
                    Message m = null;
                    m = monitorHandler.obtainMessage();
                    monitorHandler.sendMessage(m);
                }, 0, 1000, TimeUnit.MILLISECONDS);
            });
        }
        catch (OutOfMemoryError e) {
            // If the thread cannot be created, the error is only logged and the screen runs with
            // no idle tick.
            e.printStackTrace();
        }
    }

    private void createPlayer(boolean full){
        // The selector is created once and registered with playbackManager; each later call only
        // asks it for a new player, in full mode or not.
        if( playerSelector == null ) {
            playerSelector = new PlayerSelector(getChildFragmentManager());
            playbackManager.setPlayerSelector(playerSelector);
        }
        playerSelector.createPlayer(full);
    }

    private void createPlayer(){
        // Full mode is the default; update_player and app_restart2 call the boolean form with
        // false.
        createPlayer(true);
    }

    /**
     * Returns false outside full screen, so back goes on to super. In full screen the steps run in
     * order: close the EPG, else hide the controls, else exit. It then returns true because the
     * key was used.
     */
    protected boolean processBack() {
        if( ScreenState.isFullScreen() ) {
            if (epgIsShow) {
                action("hide_epg", 0);
            } else {
                if (isControlsShow) {
                    action("hide_controls", 0);
                } else {

                    // In OnlyTV, failover or deep-link mode, leaving the player means opening
                    // PlayerMoreDialog rather than shrinking the video; a second back while it
                    // shows closes it.
                    if( OnlyTV.isActive() || FailOver.isFailOver || DeepLinkManger.isUse() ){

                        if( playerMoreDialog != null && playerMoreDialog.isShowing() ){
                            playerMoreDialog.dismiss();
                        } else {
                            FragmentActivity activity = this.getActivity();
                            if ( activity instanceof EventsActivity ) {
                                Metrics.pageIndex("playback_exit");
                                playerMoreDialog = new PlayerMoreDialog((EventsActivity) activity);
                                // The dialog's cancel flag decides whether the metrics page goes
                                // back to "play"; a plain dismiss that was not a cancel leaves the
                                // page as it is.
                                playerMoreDialog.setOnDismissListener(dialog -> {
                                    if (playerMoreDialog.isCancel() ) {
                                        if (!"play".equals(Metrics.getCurrentPage())) {
                                            Metrics.back("play");
                                        }
                                    }
                                });
                                // Cancelling the dialog also restarts playback without seeking if
                                // the player has stopped, for example after onPause stopped it.
                                playerMoreDialog.setOnCancelListener( dialog -> {
                                    if (!"play".equals(Metrics.getCurrentPage())) {
                                        Metrics.back("play");
                                    }
                                    if (playerSelector.getVideoHolder() != null && !playerSelector.getVideoHolder().isPlaying()) {
                                        restartPlayback(false);
                                    }
                                });
                                playerMoreDialog.show();
                                if (playerSelector.getVideoHolder() != null) {
                                    // The current position is passed in only when a player exists.
                                    playerMoreDialog.setProgress(playerSelector.getVideoHolder().getPosition());
                                }
                            }
                        }
                    } else {
                        hidePlayback();
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Opens the EPG only for live content. Controls are hidden at once, and it returns true only
     * when the dialog actually opens. For other content it hides the controls with animation and
     * returns false, so the key falls through to super.
     */
    protected boolean showEPG() {
        boolean ret = false;
        if( !epgIsShow ) {
            if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
                hideControls(false,true);
                Log.i(TAG, "epgDialog: "+epgDialog.isShowing() );
                if( !epgDialog.isShowing() ) {
                    showEpg(0);
                    action("show_epg", 0);
                    return true;
                }
            } else {
                hideControls(true,false);
            }
        }
        return ret;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When disabled, the fragment takes no part in key handling.
        if ( !enable) {
            return super.dispatchKeyEvent(event);
        }
        // Every event, key-up included, counts as activity: it restarts the idle window and clears
        // the pending timeout.
        idleTime = System.currentTimeMillis();
        clearTimeout();

        if (event.getAction() == KeyEvent.ACTION_DOWN ) {
            int keyCode = event.getKeyCode();
            Log.i(TAG,">keyCode: "+keyCode+" screen: "+ScreenState.isFullScreen());

            // In preview mode the first key press only switches to full screen and is reported as
            // unhandled.
            if( !ScreenState.isFullScreen() ){
                action("full_screen", 0);
                return false;
            }
            if( SysKey.isSysKey(keyCode) ){
                return super.dispatchKeyEvent(event);
            }
            // While an ad overlay is shown it gets every remaining key, and its result is returned
            // unchanged.
            if( AdOverlay.adShow && !(AdOverlay.getCurrent() == null) ){
                Log.i(TAG,"AdOverlay.adShow: skip");
                return AdOverlay.getCurrent().dispatchKeyEvent(event);
            }

            if( AdStarter.isLoad ){
                return super.dispatchKeyEvent(event);
            }
            // While the restart prompt is active it takes all keys, ahead of the age view,
            // KeyManager and the channel-number view, which are then tried in that order.
            if( restartPlaybackFragment.isActive() ){
                return restartPlaybackFragment.dispatchKeyEvent(event);
            }
            if( channelView.dispatchKeyEvent(event) ){
                return true;
            }
            if( KeyManager.press(event.getKeyCode()) ){
                return true;
            }
            if( channelNumber != null && channelNumber.dispatchKeyEvent(event) ){
                return true;
            }
            Log.i(TAG,"keyCode: "+keyCode);
            boolean isBack = GlobalVar.isBack(event);
            boolean isEnter =  GlobalVar.isEnter(event);

            // processBack returns false outside full screen, so back is then passed to super.
            if (isBack) {
                isBack = processBack();
            }
            if (isEnter) {
                Log.i(TAG,"isEnter isControlsShow: "+isControlsShow+" epgIsShow: "+epgIsShow);
                // Enter with nothing on screen shows the controls with animation and is consumed.
                // With controls or the EPG open, it falls through to the switch and then to super.
                if (!isControlsShow && !epgIsShow ) {
                    showControls(true);
                    isBack = true;
                }
            }
            if( !isBack ) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP: {
                        isBack = showEPG();
                        break;
                    }
                    // Down is always consumed and asks the controls to move to the next row.
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        action("will_seek_bar_next", 1);
                        isBack = true;
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // The two numeric key codes are handled exactly like left and right.
                    case 90:
                    case 89:
                        if( !allowControls ){
                            focus(0);
                            isBack = true;
                            break;
                        }
                        if (!isControlsShow) {
                            // When SeekBarFragment.isHideTime() is true, controls are shown
                            // quickly and the seek bar is requested 100 ms later, both delayed a
                            // further 100 ms. Otherwise only focus is taken back. While controls
                            // are visible the key is not consumed, so it goes to the focused
                            // control through super.
                            if (SeekBarFragment.isHideTime()) {

                                new Handler().postDelayed(() -> {
                                    Log.i(TAG,">>show_seek_bar: "+isControlsShow);
                                    showControls(false);
                                    new Handler().postDelayed(()-> action("show_seek_bar", 0), 100);
                                }, 100);
                            } else {
                                focus(0);
                            }
                            isBack = true;
                        }
                        break;
                    // Any other key shows the controls when the EPG is closed. With the EPG open
                    // it is left to super.
                    default: {
                        if( !epgIsShow ) {
                            if( !isControlsShow){
                                showControls(true);
                            }
                            isBack = true;
                        }
                    }
                }
            }
            if( isBack) return true;
        }

        // Key-up events and every key not consumed above end here.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Runs once a second on the handler's thread. Example: idleTime 1000, now 11000 gives 10000 >=
     * showTime, so visible controls are hidden, but only while video plays. While nothing plays,
     * the timeout is cleared on every tick.
     */
    protected void updateTimer() {
        if( System.currentTimeMillis() - idleTime >= showTime && isControlsShow ) {
            if (isPlay()) {
                hideControls(true, false);
            }
        }
        if( !isPlay() ){
            clearTimeout();
        }
    }

    /**
     * hide animates the fade and the controls over 300 ms; forceHide skips the idle check.
     * isControlsShow is only cleared inside the posted runnable, so a check made right after this
     * call still sees the controls as shown.
     */
    protected void hideControls(boolean hide, boolean forceHide){

        if(lockTimeLine ) return;
        if( isControlsShow ) {
            Log.i(TAG, "seekIsShow:"+hide + " immediately: "+forceHide + " seekIsShow:" + seekIsShow);
            if ( System.currentTimeMillis() - idleTime >= showTime || forceHide ) {
                new Handler().postDelayed(() -> {
                    action("hide_buttons", 0);
                    action("hide_all_controls", 0);
                    showFide(false, hide);
                    controls.animate().alpha(0).setDuration(hide ? 300 : 0).start();
                    // GONE is always applied after 300 ms, even when the alpha change was instant.
                    new Handler().postDelayed(() -> controls.setVisibility(View.GONE), 300);

                    isControlsShow = false;
                    Log.i(TAG, "hide isControlsShow: "+hide);
                    if( !epgIsShow ) {
                        // Focus returns to the player view unless the EPG is open, because the EPG
                        // dialog then owns focus.
                        this.focus(0);
                    }
                }, hide ? 10:0);
            }
        }
    }

    /**
     * Fades the overlay in without touching isControlsShow or idleTime and without sending
     * actions, so the timer does not hide it.
     */
    protected void showControlsOnly() {
        showFide(true, true);
        controls.setAlpha(0.f);
        controls.setVisibility(View.VISIBLE);
        controls.animate().alpha(1).setDuration(200).start();
    }
    /**
     * Ignored while the EPG is open, outside full screen or when controls are already shown.
     * show=true fades in over 200 ms. show=false appears at once and pushes idleTime 5 s ahead.
     */
    protected void showControls(boolean show ) {
        if( epgIsShow) return;

        if( !ScreenState.isFullScreen() ){
            return;
        }

        if( isControlsShow ) return;
        Log.i(TAG, "showControls: "+show);
        if( show ) {
            showFide(true,true);
            controls.setAlpha(0.f);
            controls.setVisibility(View.VISIBLE);
            controls.animate().alpha(1).setDuration(200).start();
        } else {
            idleTime = System.currentTimeMillis() + 5000;
            showFide(true,false);
            controls.setVisibility(View.VISIBLE);
            controls.setAlpha(1.f);
        }
        isControlsShow = true;
        Log.i(TAG,">isControlsShow: "+ ( show ? "show_controls": "show_controls_quick"));
        // Without allowControls the EPG opens in place of the control buttons, but isControlsShow
        // has already been set true.
        if( allowControls ) {
            action(show ? "show_controls" : "show_controls_quick", 1);
        } else {
            showEpg(0,0);
        }
        action("show_channel_age", 1);
    }

    /**
     * When disabled the container is forced to full size without animation, and the full-screen
     * state is not changed.
     */
    protected void previewSize(boolean showSmall) {
        if( enable ) {
            previewSize(showSmall, true);
        } else {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
            playerContainer.setLayoutParams(lp);
        }
    }
    protected void updateVideoSize() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
        if( ScreenState.isFullScreen() ){
            // Full screen uses a fixed 720-unit height and 720*16/9 = 1280 width, both passed
            // through scaleVal.
            lp.height = GlobalVar.scaleVal(720);
            lp.width = GlobalVar.scaleVal(720*16/9);
        } else {
            // Non-live previews keep the video's aspect at a 506-unit height. Example: 1920x1080
            // gives 1920*506/1080 ≈ 899.6 before scaling. Live previews keep the current size.
            if ( currentVideoSize != null && PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.live ) {
                lp.height = GlobalVar.scaleVal(506);
                lp.width = GlobalVar.scaleVal(currentVideoSize.width*506.0f / currentVideoSize.height);
            }
        }

        playerContainer.setLayoutParams(lp);
        Log.i(TAG, "updateVideoSize width: "+lp.width +" height: "+lp.height);

    }
    /**
     * The order of steps matters: player properties, then ScreenState, then closing the EPG and
     * broadcasting new properties, and only then the resize. Listeners therefore already see the
     * new screen state. The small target is scaleVal(900) by scaleVal(506); the full target is the
     * display size.
     */
    protected void previewSize(boolean showSmall, boolean full) {
        if( !enable ) {
            return;
        }

        if( playerSelector.getVideoHolder() != null ) {
            if( showSmall ){
                // Property 3 is sent for the small view and the no-argument form for full screen;
                // PlayerBase defines what they do.
                playerSelector.getVideoHolder().playerProperty(3);
            } else {
                playerSelector.getVideoHolder().playerProperty();
            }
        }
        ScreenState.setFullScreen(!showSmall);
        if( ScreenState.isFullScreen() && epgIsShow) { // скрываем эпг при переходе в полноэкранный режим
            action("hide_epg_quick", 0);
        }
        action("update_player_property", 0);

        // Controls exist only in full screen, so they are hidden along with the shrink.
        controls.setVisibility(ScreenState.isFullScreen() ? View.VISIBLE : View.GONE);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
        // The start size is captured once; the animation interpolates from it on every frame while
        // changing the same LayoutParams object.
        int w = lp.width;
        int h = lp.height;
        DisplayMetrics metrics = new DisplayMetrics();
        if( getActivity()!= null ) {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        int displayHeight = metrics.heightPixels;
        int displayWidth = metrics.widthPixels;

        if ( full ){
            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if( showSmall ){
                        // Example: start width 1920, target 900, interpolatedTime 0.5 gives 1920 +
                        // round(-1020 * 0.5) = 1410.
                        lp.width = w + Math.round(( GlobalVar.scaleVal(900) - w ) * interpolatedTime);
                        lp.height = h + Math.round(( GlobalVar.scaleVal(506) - h ) * interpolatedTime);
                    } else {
                        lp.width = w + Math.round(( displayWidth - w ) * interpolatedTime);
                        lp.height = h + Math.round(( displayHeight  - h ) * interpolatedTime);
                    }
                    playerContainer.setLayoutParams(lp);
                }
            };

            animation.setDuration(200);
            playerContainer.startAnimation(animation);
        } else {
            if( showSmall ){
                // w + round(target - w) is simply the target size, set in one step.
                lp.width = w + Math.round( GlobalVar.scaleVal(900) - w );
                lp.height = h + Math.round( GlobalVar.scaleVal(506) - h );
            } else {
                lp.width = w + Math.round( displayWidth - w );
                lp.height = h + Math.round( displayHeight  - h );
            }
            Log.i(TAG, "w: "+ lp.width +" h: "+ lp.height);
            playerContainer.setLayoutParams(lp);

        }
        // Reports the final mode as 1 or 0. After going full, the hider is hidden 50 ms later.
        action("full_screen", ScreenState.isFullScreen() ? 1:0 );
        if( ScreenState.isFullScreen() ) {
            new Handler().postDelayed(() -> hider(false), 50);
        }
    }

    private void hider(boolean hide) {
        hider.setVisibility( hide ? View.VISIBLE: View.GONE);
        Log.i(TAG,"HIDER: "+hide);
    }

    public static boolean getEpgIsShow() {
        // Needs an instance; self is only set in onCreateView.
        return self.epgIsShow;
    }

    private void showEpg(long cat) {
        showEpg(cat, 0);
    }

    /**
     * epgIsShow is set at once, but the dialog opens 100 ms later. Both listeners are installed on
     * each call and replace the previous ones. An OutOfMemoryError while showing asks the
     * EventsActivity to free memory.
     */
    private void showEpg(long cat, long ch) {
        epgIsShow = true;
        new Handler().postDelayed(() -> {
            try {
                if( "play".equals(Metrics.getCurrentPage()) ) {
                    Metrics.event("epg_show", epg_show++);
                }
                epgDialog.show(cat, ch);
            } catch (OutOfMemoryError e) {
                if( getActivity() != null ) {
                    ((EventsActivity) getActivity()).freeMemory();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 100);

        // Dialog.cancel also dismisses, so on cancel this runs and then the dismiss listener. With
        // no current channel or an active playback error, cancel runs the back chain and can exit.
        // Otherwise focus(false) takes focus back without the noPlay exit.
        epgDialog.setOnCancelListener(dialog -> {
            epgIsShow = false;
            Log.i(TAG, "setOnCancelListener: " + PlaybackErrorManager.getInstance().isError());
            if( ChannelList.getCurrent() == null || PlaybackErrorManager.getInstance().isError() ) {
                processBack();
            } else {
                focus(false);
            }
        });
        epgDialog.setOnDismissListener(dialog -> {
            // A dismiss always force-hides controls and clears the flag, whatever closed the
            // dialog.
            hideControls(false,true);
            epgIsShow = false;
            // On a first start with no channel yet, the long seek-bar view is requested.
            if ( ChannelList.getCurrent() == null && getActivity() != null && getActivity().getIntent().getBooleanExtra("FirstStart", false) ) {
                action("seek_bar_long", 0);
            }
            if (playNotStart ) {
                isPlay = playerSelector.getVideoHolder() != null && playerSelector.getVideoHolder().isPlaying();
                if (OnlyTV.isActive()) {
                    // In OnlyTV mode the profile channel starts when nothing is playing and
                    // nothing is pending, so the screen never stays empty.
                    if ( !isPlay && !WillPlay.is() && Profiles.getChannel() != null ) {
                        playbackChannel(Profiles.getChannel());
                    }
                    focus();
                } else {
                    // showValue 2 is set by show_epg_return when no channel was current. Closing
                    // such an EPG with nothing playing or pending leaves the player.
                    if (epgDialog.showValue == 2 && !WillPlay.is() && !isPlay ) {
                        hidePlayback();
                    } else {
                        focus();
                    }
                }
            } else {
                focus();
            }
        });
    }

    /**
     * Like restartPlayback, but it starts nothing: it only re-runs the parental check for the
     * current item. A rejected check blocks keys, leaves the player 10 ms later and unblocks keys
     * after 100 ms, so key presses cannot land in the middle of the exit.
     */
    protected void restartPause() {

        Log.i(TAG, "restartPlayback: "+ScreenState.isFullScreen());
        if( ScreenState.isFullScreen() || OnlyTV.isActive() ) {
            if( !isControlsShow ){
                focus(0);
            }

        }
        switch (PlaybackObjectType.getPlaybackObjectType()){
            case live:
            case ad:
                ChannelList channel = ChannelList.getCurrent();
                if( channel == null ){
                    channel = Profiles.getChannel();
                }
                if( channel != null ) {
                    Log.i(TAG,"ChannelList: "+ channel.id);
                    if (ChannelList.playbackLive) {
                        progress = 0;
                    }

                    channel.setIsLoad(false);
                    // Live content is checked on both the channel and the current schedule entry;
                    // a missing schedule entry counts as allowed.
                    if( !(channel.ageAccess() && (ScheduleContent.getScheduleContentCurrent() == null || ScheduleContent.getScheduleContentCurrent().ageAccess())) ){
                        playerSelector.parentControl(() -> { },
                                () -> {
                                    WinTools.blockKeyEvents( true );
                                    new Handler().postDelayed( this::hidePlayback , 10);
                                    new Handler().postDelayed( () -> WinTools.blockKeyEvents( false ) , 100);
                                });
                    }
                }
                break;
            case vod:
            case pack_shot:
                Content content = Content.getCurrent();
                // VOD and pack shots are checked only when a current Content exists.
                if( content != null && !content.ageAccess()  ){
                    playerSelector.parentControl(() -> { },
                            () -> {
                                WinTools.blockKeyEvents( true );
                                new Handler().postDelayed( this::hidePlayback , 10);
                                new Handler().postDelayed( () -> WinTools.blockKeyEvents( false ) , 100);
                            });
                }
                break;
            default:
        }
    }
    /**
     * isSeek is passed through to PlaybackManager for live channels, true from restart_playback
     * and false after errors. Positions go in whole seconds: progress 95500 ms becomes 95.
     */
    protected void restartPlayback(boolean isSeek) {

        Log.i(TAG, "restartPlayback: "+ScreenState.isFullScreen());
        if( ScreenState.isFullScreen() || OnlyTV.isActive() ) {
            if( !isControlsShow ){
                focus(0);
            }

        }
        switch (PlaybackObjectType.getPlaybackObjectType()){
            case live:
            case ad:
                ChannelList channel = ChannelList.getCurrent();
                // Falls back to the profile's channel when no channel is current, for example on
                // first start.
                if( channel == null ){
                    channel = Profiles.getChannel();
                }
                if( channel != null ) {
                    Log.i(TAG,"ChannelList: "+ channel.id);
                    if (ChannelList.playbackLive) {
                        progress = 0;
                    }

                    channel.setIsLoad(false);
                    PlaybackManager.getPlaybackManager().playbackChannel(
                            isSeek,
                            progress/1000,
                            channel,
                            () -> { },
                            () -> {
                                // On failure the EPG is closed if it is open; otherwise the player
                                // is left.
                                if (epgIsShow) {
                                    action("hide_epg", 0);
                                } else {
                                    hidePlayback();
                                }
                            });
                }
                break;
            case vod:
            case pack_shot:
                Library library = Library.getCurrent();
                Content content = Content.getCurrent();
                // VOD restarts only when both the current library and the current content exist;
                // otherwise nothing happens.
                if( library != null && content != null  ){
                    PlaybackManager.getPlaybackManager().playbackContentAge(
                            progress/1000,
                            library,
                            content,
                            () -> { },
                            this::hidePlayback
                            );
                }
                break;
            default:
        }
    }

    /**
     * Any running fade animation is cancelled first, so an older animation cannot override the
     * requested alpha; shown means 0.7 alpha.
     */
    protected void showFide(boolean show, boolean animate) {
        Log.i(TAG, "showFide: "+show +" animate:"+animate);
        fade.animate().cancel();
        if( show ) {
            if( animate ) {
                fade.animate().alpha(0.7f).setDuration(300).start();
            } else {
                fade.setAlpha(0.7f);
            }
        } else {
            if( animate ) {
                fade.animate().alpha(0f).setDuration(300).start();
            } else {
                fade.setAlpha(0f);
            }
        }
    }

    @Override
    protected void onEvent(String action, long idx, Intent content) {
        super.onEvent(action, idx, content);
        switch (action) {
            case "play_channel":
                playNotStart = true;
                playbackChannel((ChannelList) content.getSerializableExtra("obj"));
                break;
            case "playback_ended":
                // Only non-live, non-ad, non-pack-shot items that end in full screen go to
                // completeVOD. Trailers qualify because they are not excluded.
                if( PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.live &&
                        PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.ad &&
                        PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.pack_shot &&
                        ScreenState.isFullScreen()) {
                    completeVOD();

                    break;
                }
                break;
            // Skipping an ad stops it and switches to live. Focus then returns to the EPG if it is
            // showing; otherwise the back chain runs.
            case "skip_ad":{
                action("stop_play", 0);
                PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
                if( ScreenState.isFullScreen() ){
                    if( epgDialog.isShowing() ){
                        epgDialog.focus();
                    } else {
                        processBack();
                    }
                }
                break;
            }
            case "playback_error":{
                playbackError((Name) content.getSerializableExtra("obj"));
                break;

            }
            case "show_epg":{
                // Without noPlay this case falls through into show_epg_return on purpose, with no
                // break.
                if( noPlay ) break;
            }
            case "show_epg_return":{
                if( PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live ) {
                    showEpg(idx);
                    epgIsShow = true;
                    controls.setVisibility(View.GONE);
                    // With no current channel, the dialog is marked 100 ms later, after showEpg
                    // has opened it, so that dismissing it exits the player.
                    if (ChannelList.getCurrent() == null ) {
                        new Handler().postDelayed(() -> {
                            if( epgDialog != null ) {
                                WillPlay.set(false);
                                epgDialog.showValue = 2;
                            }
                        }, 100);

                    }
                }
                break;
            }

            case "return_epg":{
                previewSize(false);
                action("player_play", 0);
                noPlay = false;
                PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
                // idx 1 reaches showEpg as the category, so the EPG reopens with category 1.
                action("show_epg_return", 1);
                break;
            }
            case "start_object":{
                playNotStart = true;
                startObject((DataObject)content.getSerializableExtra("obj"));
                new Handler().postDelayed(() -> hider(false),20);
                break;
            }

            case "restart_playback":
                if( !"play".equals(Metrics.getCurrentPage()) ) {
                    Metrics.back("play");
                }
                restartPlayback(true);
                break;
            case "restart_playback_error":
                if( !"play".equals(Metrics.getCurrentPage()) ) {
                    Metrics.back("play");
                }
                restartPlayback(false);
                break;
            case "seek_bar_next":
                seekIsShow = false;
                action("show_scroll_down", 0);
                break;
            case "seek_bar_prev":
                seekIsShow = false;
                if (!FailOver.isFailOver) {
                    action("show_buttons", 0);
                }
                break;
            case "stop_play":{
                Log.i(TAG, "showStopKadr:stop_play");
                if ( enable ) {
                    // The hider covers the stopped frame only when enabled; pause_play stops the
                    // video the same way but leaves the frame visible.
                    hider(true);
                }
                Log.i(TAG,"stop_play");
                playerSelector.stopVideo();
                break;
            }
            case "pause_play":{
                Log.i(TAG, "pause_play");
                playerSelector.stopVideo();
                break;
            }
            case "player_play":{
                // Playback restarts only when no player exists; an existing player is left as it
                // is.
                if ( playerSelector.getVideoHolder() == null ) {
                    playerSelector.restartPlayback();
                }

                break;
            }
            case "resume_activity":{

                if( ScreenState.isFullScreen() ) {
                    // app_restart2 is sent at once, and focus is taken back 100 ms later.
                    new Handler().postDelayed(this::focus, 100);
                    action("app_restart2", 0);
                }
                break;
            }
            case "progress":{
                // Stored in milliseconds for restartPlayback. While the EPG is closed, each report
                // refreshes the timeout unless an alert dialog is open, which clears it instead.
                progress = idx;
                if( playerSelector != null ){
                    playerSelector.setProgress(idx);
                }
                if (!epgIsShow) {
                    if ( WinTools.getAlertDialog() == null ) {
                        timeoutControl.update();
                    } else {
                        clearTimeout();
                    }
                }
                break;
            }

            case "video_size":{
                currentVideoSize = (PlayerExo.VideoSizeObject) content.getSerializableExtra("obj");
                updateVideoSize();
                break;
            }
            case "update_player":{

                // The playing state is read before the player is rebuilt, because the new player
                // is not playing yet; only a player that was playing is restarted.
                boolean full = isPlay();
                createPlayer(false);
                if( full ) {
                    restartPlayback(false);
                }
                break;
            }
            case "enable":{
                // Only idx 0 acts; any other value leaves the enable state as it is.
                if ( idx == 0 ) {
                    setEnable(false);
                }
                break;
            }
            case "state_ready":{
                Log.i(TAG, "showStopKadr:start_play");
                break;
            }
            case "start_playback_content":{

                Log.i(TAG, action);
                // Full size without animation. Focus is requested at once and again after 100 ms,
                // in case the first request fails while views are still changing.
                previewSize(false, false);
                if ( !isControlsShow ) {
                    new Handler().postDelayed(this::focus, 100);
                    focus();
                }
                break;
            }
            case "focus_play":
                focus();
                break;
            case "focus_playback":
                focus(0);
                break;


            case "lock_time_line":
                idleTime = System.currentTimeMillis();
                // The idle time is reset too, so once the lock is released the controls stay a
                // full showTime.
                lockTimeLine = idx== 1;
                break;
            case "app_restart2":{
                if( ScreenState.isFullScreen() ) {
                    Log.i(TAG, "app_restart: " + isPlay);

                    focus();
                    // isPlay is the snapshot from onPause. Playback is rebuilt only if it was
                    // playing and the EPG is not showing; otherwise only the parental check runs
                    // again.
                    if (isPlay) {
                        if (!epgDialog.isShowing()) {
                            createPlayer(false);
                            restartPlayback(true);
                            Log.i(TAG, ">> hide_controls");
                            if( !isControlsShow ) {
                                new Handler().postDelayed(this::focus, 50);
                            }
                        }
                    } else {
                        restartPause();
                    }
                }
                break;
            }
            case "restore_page":
            case "dismiss":
            case "dismiss_playlist": {
                if ( !"play".equals(Metrics.getCurrentPage()) && !PlaybackErrorManager.getInstance().isError() ) {
                    Metrics.back("play");
                }
                break;
            }


            case "hide_epg_quick":
                // Closes the EPG without its normal dismiss. epgIsShow is cleared here because
                // dismissQuick belongs to the dialog.
                epgIsShow = false;
                controls.setVisibility(View.GONE);
                epgDialog.dismissQuick();
                break;
            case "show_epg_category":{
                focus();
                action("hide_channel", 0);
                previewSize(false, false);
                // Opens the EPG at category 1 with idx as the channel, after moving the video to
                // full size without animation.
                showEpg(1, idx);
                epgIsShow = true;
                showFide(false,false);
                controls.setVisibility(View.GONE);
                break;
            }
            case "show_epg_main":

                previewSize(false, false);
                showEpg(idx);
                epgIsShow = true;
                showFide(false,false);
                controls.setVisibility(View.GONE);
                break;
            case "start_show_epg":{
                focus();
                // Sets the flag directly, so unlike setEnable(true) nothing else changes; the EPG
                // then opens through the show_epg action.
                enable = true;
                action("hide_channel", 0);
                previewSize(false, false);
                showFide(false,false);
                controls.setVisibility(View.GONE);
                action("show_epg", 0);
                break;
            }
            case "press_back":{
                // Clearing the flag first makes the back chain skip the hide-controls step and go
                // to closing the EPG or exiting.
                isControlsShow = false;
                processBack();
                break;
            }
            case "return_playback":{
                // The hider covers the video until start_play hides it again.
                hider(true);
                previewSize(false);
                focus();
                action("player_play", 0);
                break;
            }


            case "hide_playback_call":{
                // Unlike hide_playback, this goes through hidePlayback, so allowExit and OnlyTV
                // still apply.
                hidePlayback(idx);
                break;
            }
            case "hide_playback":{
                if( ScreenState.isFullScreen() ) {
                    // The shrink happens only from full screen, so a repeated hide_playback does
                    // nothing more.
                    previewSize(true);
                }
                break;
            }
            case "hide_epg":{
                if ( !"play".equals(Metrics.getCurrentPage()) ) {
                    Metrics.back("play");
                }
                epgIsShow = false;
                controls.setVisibility(View.VISIBLE);
                epgDialog.dismiss();
                // Controls are made visible, and focus comes back after 300 ms, once the dialog
                // has closed.
                new Handler().postDelayed(this::focus, 300);
                break;
            }

            case "toggle_play": {
                // Does nothing when controls are already shown, since showControls returns early.
                showControls(true);
                break;
            }
            case "clearIdle":{
                idleTime = System.currentTimeMillis();
                clearTimeout();
                break;
            }
            case "show_player_loader": {
                if( idx == 0 && PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.live ) {
                    Log.i(TAG, "showStopKadr: hide");
                }
                break;
            }
            case "hide_controls":{
                new Handler().postDelayed(() -> focus(0), 150);
                hideControls(true, true );
                break;
            }
            case "show_controls":
                // The flag is reset so that showControls(false) runs even if controls are already
                // visible.
                isControlsShow = false;
                showControls(false);
                break;
            case "show_controls_only":
                showControlsOnly();
                break;


            case "start_play_live":
            case "play_library_fullScreen":{
                previewSize(false);
                if ( !isControlsShow ) {
                    focus();
                }
                break;
            }
            case "start_history_playback":
            case "start_object_play":{
                previewSize(false);
                focus();
                hideControls(false,true);
                break;
            }

            case "show_fide":{
                showFide(true,false);
                break;
            }

            case "show_seek_bar":
                Log.i(TAG,"show_seek_bar");
                seekIsShow = true;
                break;
            case "start_object_epg":
                Log.i(TAG,"start_object_epg");
                break;
            case "hide_seek_bar":
                seekIsShow = false;
                hideControls(true,true);
                focus(0);
                break;

            case "start_play":{
                Log.i(TAG, "showStopKadr:start_play");
                hider(false);
                // Hidden now and again 50 ms later, in case a stop_play shows the hider in
                // between.
                new Handler().postDelayed(() -> hider(false), 50);
                break;
            }

            case "playState":{
                // idx 2 switches ScreenServer on; any other state switches it off.
                if( idx == 2 ){
                    ScreenServer.on();
                } else {
                    ScreenServer.off();
                }
                break;
            }
            case "play_library":{
                Stream stream = (Stream) content.getSerializableExtra("obj");
                // Passed on as a play_stream action with position 0; idx is only logged.
                playLibrary(idx, stream);
                PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.vod);
                break;
            }
            case "play_stream":{
                playNotStart = true;
                Log.i(TAG,"play_stream:"+isActive);
                // Streams start only while the fragment is resumed, and only in full screen or
                // when a start is pending through WillPlay.
                if( isActive && ( ScreenState.isFullScreen() || WillPlay.is() ) ) {
                    Stream stream = (Stream) content.getSerializableExtra("obj");
                    playStream(stream, idx);
                }
                break;

            }
            case "play_trailer":{
                Content mContent = (Content) content.getSerializableExtra("obj");
                if( mContent != null ) {
                    playTrailer(mContent);
                }
                break;

            }

        }

    }

    @Override
    public boolean focus() {
        return focus(true);
    }
    /**
     * hide=true together with noPlay exits 500 ms later. The metrics page returns to "play" unless
     * a playback error is shown. The result is that of a single requestFocus.
     */
    public boolean focus(boolean hide) {
        if (noPlay && hide) {
            new Handler().postDelayed( this::hidePlayback, 500);
        }
        if( !PlaybackErrorManager.getInstance().isError() && !"play".equals(Metrics.getCurrentPage())) {
            Metrics.back("play");
        }
        return mMainView.requestFocus();
    }

    public void focus(int i) {
        // retries requesting focus every 10 ms, up to 100 attempts
        if( i < 100 ) {
            if (!mMainView.requestFocus()) {
                new Handler().postDelayed(() -> focus(i + 1), 10);
            }
        }
    }

    // ==========================================================================//
    protected void playbackChannel( ChannelList ch ){
        // Success marks the start status as home; failure leaves the player with ch = 1.
        playbackManager.playbackChannel(
                ch,
                () -> PlayStartStatus.setStatus( PlayStartStatus.home ),
                () -> hidePlayback(1));
    }

    // ==========================================================================//
    protected void startObject( DataObject o ) {
        // The whole method is gated by BaseActivity.startObject; adapter wrappers are unwrapped to
        // their object.
        if( !BaseActivity.startObject ) return;
        if( o instanceof DataObjectAdapter.DataView ){
            o = ((DataObjectAdapter.DataView) o).object;
        }
        if( o != null ) {
            Log.i(TAG, "start_object:" + o.getClass());
        }
        showFide(false,true);

        if (o instanceof ChannelList) {
            if( !"play".equals(Metrics.getCurrentPage())) {
                Metrics.pageIndex("play");
            }
            focus();
            previewSize(false);
            ChannelList channel = (ChannelList) o;
            PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
            Log.i(TAG, "start_object:" + channel.id);

            // A selected channel is restarted unless it is already current, playing and live;
            // otherwise only focus and full screen are applied.
            if( !ChannelList.isCurrent(channel) || !isPlay()|| PlaybackObjectType.live != PlaybackObjectType.getPlaybackObjectType() || !ChannelList.getCurrent().isLive() ) {
                channel.setIsLoad(false);
                if (ChannelList.getCurrent() != null ) {
                        Log.i(TAG, "isLive: "+PlaybackObjectType.getPlaybackObjectType()+" channel Live: " + ChannelList.getCurrent().isLive() + " is current:" + ChannelList.isCurrent(channel));
                }
                playbackChannel(channel);
            } else {
                Log.i(TAG, "start_object:" + channel.id + " skip");
            }
        }
        if( o instanceof History ) {
            // History items are only enlarged to full screen after 50 ms; their playback is
            // started elsewhere.
            new Handler().postDelayed(() -> previewSize(false), 50);
        }
    }

    protected void hidePlayback(){
        hidePlayback(0);
    }
    /**
     * With allowExit false nothing happens. In OnlyTV mode the player keeps focus instead of
     * shrinking. Otherwise hide_playback carries ch to onEvent, which shrinks the video.
     */
    protected void hidePlayback(long ch){
        if( allowExit ) {
            if (OnlyTV.isActive()) {
                mMainView.requestFocus();
                return;
            }
            action("hide_playback", ch);
        }
    }
    /**
     * Handles the end of a VOD item. AutoPlayback id 2 always exits and id 0 plays the next
     * episode at once; any other value asks the user first. Items without a current content, or
     * standalone films with no parent and no episodes, exit.
     */
    protected void completeVOD( ) {

        Content model = Content.getCurrent();
        if( AutoPlayback.currentObject().getId() == 2 ) {
            hidePlayback();
            return;
        }

        if( model == null ) {
            hidePlayback();
            return;
        }
        if( model.getParent() == null && ( model.episodes == null || model.episodes.length == 0 ) ){
            hidePlayback();
            return;
        } else {

            // For an episode the parent series is used; for a series item the item itself. Its
            // episode list is reloaded and each episode is linked back to it.
            Content parent = model.getParent() != null ? model.getParent() : model;
            parent.loadEpisodes(new Content.LoaderEpisodesContents() {
                @Override
                public void onLoad(Content[] object) {
                    for( Content ch: object ){
                        ch.setParent(parent);
                    }
                    parent.episodes = object;
                    if( AutoPlayback.currentObject().getId() == 0 ) {
                        playNext(parent);
                        return;
                    }
                    Content next = getNext(parent);
                    if( next != null ){
                        BaseDialog dialog = BaseDialog.confirm(parent.name,
                                getString(R.string.autoplay_desciption_title, next.name),
                                getString(R.string.dialog_ok),
                                getString(R.string.dialog_no),
                                new BaseDialog.ConfirmAction() {
                                    @Override
                                    public void onAccept() {
                                        playNext(parent);
                                    }

                                    @Override
                                    public void onCancel() {
                                        hidePlayback();
                                    }
                                }
                        );
                        dialog.show();
                    } else {
                        hidePlayback();
                    }

                }
                @Override
                public void onError(int e, ag.a24h.api.Message text) {
                    GlobalVar.GlobalVars().error( text, 4 );
                }
            });

        }
    }
    protected void  playbackError(Name text) {
        Log.i(TAG,"network_connection_error");
        PlaybackErrorManager.getInstance().show(text);
    }

    /**
     * Returns the episode after the current one by id. Example: ids [5,6,7] and current 6 give 7;
     * current 7, or an id not in the list, gives null. completeVOD has already made sure a current
     * content exists.
     */
    protected Content getNext(Content current){

        Content oldC = null;
        Content model = Content.getCurrent();
        for (Content newC: current.episodes) {
            if( oldC != null ) {
                if( oldC.getId() == model.getId() ) {
                    return newC;
                }
            }
            oldC = newC;
        }
        return null;
    }

    /**
     * Same search as getNext, but it starts the next episode through the current Library. An error
     * result exits the player. Without a library, or after the last episode, nothing happens.
     */
    protected void playNext(Content parent){
        Content oldC = null;
        Content model = Content.getCurrent();
        for (Content newC: parent.episodes) {
            if( oldC != null ) {
                if( oldC.getId() == model.getId() ) {
                    Library l = Library.getCurrent();
                    if( l != null ) {

                        l.startPlayBack(newC, false, pbType -> {
                            switch (pbType){
                                case error:
                                    hidePlayback();
                            }
                        });
                    }
                    return;
                }
            }
            oldC = newC;
        }
    }

    /**
     * Only passes the stream on as play_stream at position 0; idx is logged and not used.
     */
    protected void playLibrary(Long idx, Stream stream) {
        Log.i(TAG,"library:"+idx);
        GlobalVar.GlobalVars().action("play_stream", 0, stream);

    }

    protected void playTrailer(Content mContent) {
        // Only the first trailer is used; content without trailers does nothing.
        if(mContent.trailers != null && mContent.trailers.length > 0)
        {
            Trailers trailers = mContent.trailers[0];
            trailers.stream(new Stream.LoaderOne() {
                @Override
                public void onLoad(Stream object) {
                    // All current-item state is switched to the trailer before the actions are
                    // sent, so their handlers see trailer context: no channel or schedule, VOD
                    // stream content and the given Content.
                    ChannelList.setCurrent(null);
                    Trailers.setCurrentTrailerStream(object);
                    object.setStreamContent(StreamContent.vod);
                    ScheduleContent.setScheduleContentCurrent(null);
                    PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.trailer);
                    previewSize(false);
                    Content.setCurrent(mContent);
                    focus();
                    GlobalVar.GlobalVars().action("start_play_trailer", 0);

                    GlobalVar.GlobalVars().action("start_playback_content", mContent.getId(), mContent);
                    GlobalVar.GlobalVars().action("play_stream", 0, object);
                }

                @Override
                public void onError(int e, ag.a24h.api.Message text) {
                    GlobalVar.GlobalVars().error(text, 2 );
                }
            });
        }
    }
    /**
     * The views are made visible even for a null stream, but only a non-null stream rebuilds the
     * player in full mode and starts it.
     */
    protected void playStream(Stream stream, long pos) {
        mMainView.setVisibility(View.VISIBLE);
        if( playerSelector.getVideoHolder() != null && playerSelector.getVideoHolder().getMainView() != null ){
            playerSelector.getVideoHolder().getMainView().setVisibility(View.VISIBLE);
        }
        if( stream != null ) {

            createPlayer();

            Log.i(TAG,"play_url: hls=" + stream.hls + " udp=" + stream.url);

            new Handler().postDelayed(() ->{
                // The player is read again after 10 ms, so play goes to whichever player is
                // current then; if none exists, nothing plays.
                PlayerBase player = playerSelector.getVideoHolder();
                if( player != null ) {
                    player.play(stream, pos);
                }
            },10);
        }
    }

}
