package ag.a24h._leanback.dialog;

import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;

import android.util.Log;

/**
 * Base of the dialogs laid over the main screens. While one is showing, isShow is true and the
 * screens under it send no metrics of their own. allowChangeProfile tells whether deleting the
 * current profile may restart the profile choice (an overlay that owns the profile turns it off).
 */
public class BaseMainDialog extends EventDialog {
    private final static String TAG = BaseMainDialog.class.getSimpleName();

    public static boolean isShow = false;
    public static boolean allowChangeProfile = true;

    public BaseMainDialog(EventsHandler activity) {
        super(activity);
    }

    protected BaseMainDialog(EventsHandler activity, int theme) {
        super(activity, theme);
    }

    @Override
    public void show() {
        super.show();
        // a failed show cancels the dialog at once
        isShow = isShowing();
        Log.i(TAG, "show: " + isShow);
    }

    @Override
    public void dismiss() {
        isShow = false;
        super.dismiss();
    }
}
