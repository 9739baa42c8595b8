package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

/**
 * Wait dialog: the title and description of the confirm layout over the loading spinner, with the
 * buttons hidden. Built by BaseDialog.loading and dismissed by its owner when the work ends.
 */
public class LoadingDialog extends ConfirmMoreDialog {
    private final static String TAG = LoadingDialog.class.getSimpleName();

    public LoadingDialog(EventsHandler handler) {
        super(handler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        View buttons = findViewById(R.id.buttons);
        if (buttons != null)
            buttons.setVisibility(View.GONE);
        if (buttonOk != null)
            buttonOk.setVisibility(View.GONE);
        if (buttonCancel != null)
            buttonCancel.setVisibility(View.GONE);
        if (buttonClose != null)
            buttonClose.setVisibility(View.GONE);
        if (buttonMore != null)
            buttonMore.setVisibility(View.GONE);
        if (loadingSpinner != null)
            loadingSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void show() {
        super.show();
        // Nothing to focus but the window itself.
        if (getWindow() != null)
            getWindow().getDecorView().requestFocus();
    }
}
