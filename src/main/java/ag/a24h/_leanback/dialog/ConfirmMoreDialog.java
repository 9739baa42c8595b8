/*
 * Adds an extra button to the confirmation dialog that closes it with a third outcome, onMore,
 * when the action supports it.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;
import ag.counters.Metrics;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

//диалоговое окно с подтверждением, куда включена кнопка дополнительного действия
public class ConfirmMoreDialog extends ConfirmDialog {
    private static final String TAG = ConfirmMoreDialog.class.getSimpleName();
    protected Button buttonMore;
    protected boolean isMore = false;

    public ConfirmMoreDialog(EventsHandler handler) {
        super(handler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be set before super.onCreate, which inflates res.
        res = R.layout.dialog_confirm_more;
        super.onCreate(savedInstanceState);
        String page = Metrics.getCurrentPage();
        buttonMore = findViewById(R.id.button_more);
        buttonMore.setOnFocusChangeListener((view, b) -> {
            if (b && page.equals(Metrics.getCurrentPage()))
                Metrics.event("focus_more");
        });

        buttonMore.setOnClickListener(v -> {
            isMore = true;
            dismiss();
        });
        // The check runs after super.onCreate applied the text map, so the extra button is hidden
        // when neither the layout nor the map gives it text.
        if( buttonMore.getText().equals("")) {
            buttonMore.setVisibility(View.GONE);
        }
    }

    @Override
    public void dismiss() {
        Log.i( TAG, "dismiss:" + isCancel + " more: "+ isMore);
        if (confirmAction != null) {
            // A ConfirmMoreAction gets onMore and is then cleared, so super.dismiss reports
            // nothing more; any other action still gets onAccept, or onCancel if cancel() ran
            // before.
            if (isMore && confirmAction instanceof BaseDialog.ConfirmMoreAction){
                ((BaseDialog.ConfirmMoreAction)confirmAction).onMore();
                confirmAction = null;
            }
        }
        super.dismiss();
    }
}
