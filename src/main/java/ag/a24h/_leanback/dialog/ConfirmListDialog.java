/*
 * Turns the confirmation dialog into a vertical list of buttons supplied by setButtons, which must
 * be called before the dialog is created. Clicking a button logs a click event, hands the button
 * to the ConfirmListAction and closes the dialog, while selecting one logs a focus event as long
 * as the page is unchanged.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.widget.Button;
import ag.a24h.common.EventsHandler;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

public class ConfirmListDialog extends ConfirmDialog {

    protected VerticalGrid valueList;
    protected Button[] buttons;
    private String page;

    /**
     * Rewrites each button's id to its array position, 0 for the first, overwriting any id the
     * caller set.
     */
    public void setButtons(Button[] buttons) {
        int i = 0;
        for( Button b: buttons) {
            b.id = i;
            i++;
        }
        this.buttons = buttons;
    }

    private static final String TAG = ConfirmListDialog.class.getSimpleName();
    public ConfirmListDialog(EventsHandler handler) {
        super(handler);
        res = R.layout.dialog_confirm_list ;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        valueList = (VerticalGrid) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.valueList);
        Log.i( TAG, "onCreate: "+ buttons.length );
        // Sizes the grid to hold every button: 3 buttons give a height of 3 × scaleVal(59 + 2).
        valueList.getVerticalGridView().getLayoutParams().height = buttons.length * GlobalVar.scaleVal( 59 + 2 );
        page = Metrics.getCurrentPage();
        setup();
    }

    protected void setup() {
        if (valueList != null) {
            valueList.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if( item instanceof  Button ){
                    Button b = (Button) item ;
                    if (page.equals( Metrics.getCurrentPage()))
                        Metrics.event("focus_" + b.action);
                }
            });

            valueList.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                // confirmAction must be a ConfirmListAction or the cast throws; after onAccept(b),
                // the dismiss below also calls the plain onAccept(), so one click reports twice.
                if( item instanceof  Button && confirmAction != null){
                    Button b = (Button) item;
                    if (page.equals( Metrics.getCurrentPage()))
                        Metrics.event("click_" + b.action);
                    ((ConfirmListAction)confirmAction).onAccept(b);
                    dismiss();
                }
            });

            DataObjectAdapter data = (DataObjectAdapter) valueList.getAdapter();
            data.setData(buttons);
        }
    }
    public interface ConfirmListAction extends  BaseDialog.ConfirmAction {
        void onAccept(Button b );
        void onCancel();
    }

    /**
     * No-op implementation, so callers override only the callbacks they need.
     */
    public static class ConfirmListActionAccept implements ConfirmListAction {
        public void onAccept() {};
        public void onAccept(Button b){};
        public void onCancel(){};
    }


}
