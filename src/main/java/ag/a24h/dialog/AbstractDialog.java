package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsActivity;

import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Base of the full-screen dialogs of an EventsActivity that draw their own background: subclasses
 * set their content in onCreate and then call setupDialog.
 */
public class AbstractDialog extends EventDialog {
    private final static String TAG = AbstractDialog.class.getSimpleName();

    public AbstractDialog(EventsActivity activity) {
        super(activity);
    }

    /**
     * Window over the whole screen with a transparent background, then the common init (root
     * FrameBaseLayout bound to this dialog).
     */
    protected void setupDialog() {
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.transparent);
        }
        Log.i(TAG, "setupDialog: " + getClass().getSimpleName());
        init();
    }
}
