package ag.a24h.dialog;

import ag.a24h.R;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.WindowManager;

/**
 * Plain system dialogs over the current activity. The last dialog shown here (or handed over
 * through setAlertDialog) is kept as the current one, so callers can find it, test its type or
 * hook its listeners.
 */
public class DialogTools {
    private final static String TAG = DialogTools.class.getSimpleName();

    private static Dialog alertDialog;

    public interface Callback {
        void onResult(boolean show);
    }

    public static Dialog getAlertDialog() {
        return alertDialog;
    }

    public static void setAlertDialog(Dialog dialog) {
        alertDialog = dialog;
    }

    protected static Activity activity() {
        Activity activity = WinTools.CurrentActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.i(TAG, "no activity");
            return null;
        }
        return activity;
    }

    protected static void show(AlertDialog dialog) {
        try {
            alertDialog = dialog;
            dialog.show();
        } catch (WindowManager.BadTokenException | IllegalStateException e) {
            Log.i(TAG, "show: " + e.getMessage(), e);
        }
    }

    /**
     * One button (dialog_ok, the positive one); the listener may be null.
     */
    public static void alert(String title, String message, DialogInterface.OnClickListener listener) {
        Activity activity = activity();
        if (activity == null) return;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(WinTools.getString(R.string.dialog_ok), listener)
                .create();
        show(dialog);
    }

    /**
     * Two buttons. The first text is the negative button (BUTTON_NEGATIVE, the action asked about),
     * the second the positive one (BUTTON_POSITIVE, stay / continue). The listener gets the
     * button constant as "which".
     */
    public static void confirm(String title, String message, String first, String second, DialogInterface.OnClickListener listener) {
        Activity activity = activity();
        if (activity == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton(first, listener)
                .setPositiveButton(second, listener);
        if (title != null && !title.isEmpty())
            builder.setTitle(title);
        show(builder.create());
    }

    /**
     * Choice of showing the playback info panel; the current choice is the pref
     * "show_playback_info". The callback gets the new choice (nothing on cancel).
     */
    public static void showPlaybackInfo(Callback callback) {
        Activity activity = activity();
        if (activity == null) return;
        boolean show = GlobalVar.GlobalVars().getPrefBoolean("show_playback_info", false);
        String[] items = activity.getResources().getStringArray(R.array.g_playback_info_values);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(WinTools.getString(R.string.settings_general_playback_info))
                .setSingleChoiceItems(items, show ? 0 : 1, (d, which) -> {
                    d.dismiss();
                    if (callback != null)
                        callback.onResult(which == 0);
                })
                .create();
        show(dialog);
    }
}
