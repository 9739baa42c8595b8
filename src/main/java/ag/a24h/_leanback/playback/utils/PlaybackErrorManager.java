/*
 * Shows a single playback error dialog and routes the app once the user closes it. show() stores
 * the error and the name to display. It opens the dialog only when the EPG is hidden, the screen
 * is full screen and no error dialog is already the shared alert. Closing without cancelling
 * rechecks connectivity and renews the error counter. Cancelling stops playback and returns to the
 * screen recorded by PlayStartStatus. dismiss() clears the held dialog and the shared alert so a
 * later error can open a new one.
 */
package ag.a24h._leanback.playback.utils;

import ag.a24h.Managers.Manager;
import ag.a24h._leanback.dialog.PlaybackErrorDialog;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.playback.players.models.PlaybackErrorCounter;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.DialogTools;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.system.OnlineChecker;

import android.os.Handler;
import android.util.Log;

public class PlaybackErrorManager extends Manager {
    protected static final String TAG = PlaybackErrorManager.class.getSimpleName();
    /**
     * Created lazily by getInstance(); every caller then shares this one manager and its error
     * state.
     */
    private static PlaybackErrorManager instance = null;
    protected Name current;
    protected boolean isError = false;
    private PlaybackErrorDialog playbackErrorDialog;
    public boolean isError() {
        return isError;
    }

    public void setError(boolean error) {
        isError = error;
    }

    public static PlaybackErrorManager getInstance() {
        if(instance == null)
            instance = new PlaybackErrorManager();
        return instance;
    }

    protected void action(String action, long id) {
        GlobalVar.GlobalVars().action(action, id);
    }

    protected void cancelDialog() {
        // Playback is stopped first, then one navigation action is sent; any status other than
        // epg, controls or playlist falls back to a back press.
        action("stop_play",0 );
        Log.i(TAG, "cancelDialog: "+ PlayStartStatus.getCurrentStatus());
        switch (PlayStartStatus.getCurrentStatus()) {
            case epg: action("show_epg_main",0 ); break;
            case controls: action("show_controls_only",0 ); break;
            case playlist: action("will_seek_bar_next",1 ); break;
            default: action("press_back",0 );
        }
    }

    protected void dismiss() {
        this.playbackErrorDialog = null;
        if (DialogTools.getAlertDialog() instanceof PlaybackErrorDialog) {
            DialogTools.setAlertDialog(null);
        }
        // Reached only for a different dialog still held as the shared alert, since an error
        // dialog was cleared just above; that dialog's dismiss listener is removed.
        if (DialogTools.getAlertDialog() != null) {
            DialogTools.getAlertDialog().setOnDismissListener(null);
        }
    }


    protected void showDialog() {
        try {
            EventsHandler activity = WinTools.getActivity();
            if (activity != null) {
                this.playbackErrorDialog = new PlaybackErrorDialog(activity);
                this.playbackErrorDialog.setMessage(this.current);
                this.playbackErrorDialog.setOnDismissListener(dd
                        -> {
                    // isCancel() tells a cancelled close apart, so the online check and counter
                    // renewal happen only when the dialog was closed without cancelling.
                    if (!this.playbackErrorDialog.isCancel()){
                        OnlineChecker.checksOnline(-1);
                        PlaybackErrorCounter.Renew();
                    }
                    dismiss();
                });
                this.playbackErrorDialog.setOnCancelListener(dialog ->
                        new Handler().postDelayed(this::cancelDialog, 100)
                );
                DialogTools.setAlertDialog(this.playbackErrorDialog);
                this.playbackErrorDialog.show();
                GlobalVar.GlobalVars().hideError(1L);

            }
        } catch (NullPointerException err) {
            err.printStackTrace();
        }
    }

    public void show(Name current){
        // The flag and name are stored even when the checks below show no dialog.
        isError = true;//ошибка
        this.current = current;//ошибка
        if (PlaybackManagerFragment.getEpgIsShow()) {
            Log.i(TAG, "epg_playback_manage");
            return;
        }
        if (DialogTools.getAlertDialog() instanceof PlaybackErrorDialog) {//повтор ошибки
            Log.i(TAG, "network_connection_error-skip");
        } else if( ScreenState.isFullScreen() && (this.playbackErrorDialog == null) ) {
            showDialog();//показываем
        }
    }

}
