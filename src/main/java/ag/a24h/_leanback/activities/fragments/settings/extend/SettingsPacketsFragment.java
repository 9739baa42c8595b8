/*
 * Shows DataObject cards in a VerticalGrid and turns clicks into pay actions. setData stores the
 * cards and the code, then calls showData; onCreateView calls showData again once the grid exists,
 * so data given before or after the view both appear. Selecting a card logs a focus metric. A
 * click raises the action for the item's type, then logs a click metric named by keyPage.
 * Subclasses call setKeyPage and setData, and may override click.
 */
package ag.a24h._leanback.activities.fragments.settings.extend;

import ag.a24h.R;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.v3.Purchase;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * List of buyable packets (PacketsDialog, the subscriptions pane): purchases (code 201) or packets
 * (code 202) as PurchasesBigPresenter cards. A click raises the pay action of the card
 * ("pay_packet", "pay_quick_packets" or "pay_" + the purchase action), which CommonV3Activity
 * handles; focus is counted under the metrics page given by setKeyPage.
 */
public class SettingsPacketsFragment extends SettingsSecondFragment {

    /**
     * While this is empty no click metric is logged; setKeyPage turns null into an empty string.
     */
    protected String keyPage = "";
    protected DataObject[] data = new DataObject[0];
    /**
     * Only 201 changes anything here, by naming focus metrics "purchase"; any other value logs
     * "packet".
     */
    protected int code = 202;
    /**
     * Set by the last setData; focus is taken after filling only when it is true.
     */
    protected boolean focusOnData = false;
    protected TextView description;

    public void setKeyPage(String keyPage) {
        this.keyPage = keyPage == null ? "" : keyPage;
    }

    /**
     * The cards to show; code 201 for purchases, 202 for packets; with focus the list takes the
     * focus once filled.
     */
    public void setData(DataObject[] data, int code, boolean focus) {
        this.data = data == null ? new DataObject[0] : data;
        this.code = code;
        this.focusOnData = focus;
        Log.i(TAG, "setData: " + this.data.length + " code: " + code);
        showData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_packets, container, false);
        init();
        description = mMainView.findViewById(R.id.description);
        // The grid comes from the layout, so it is looked up, not added. If it is missing, no
        // listeners are set and showData does nothing.
        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.menuList);
        if (verticalGrid != null) {
            verticalGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> click(item));
            verticalGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                currentViewHolder = itemViewHolder;
                // Logs only when the selected card's view really has focus, so selection moving
                // while focus is elsewhere logs nothing.
                if (item instanceof DataObject && itemViewHolder != null && itemViewHolder.view != null
                        && itemViewHolder.view.isFocused())
                    Metrics.event("focus_" + (code == 201 ? "purchase" : "packet"), ((DataObject) item).getId());
            });
        }
        showData();
        return mMainView;
    }

    protected void showData() {
        // Before onCreateView the grid is missing and the cards wait in the field. Focus is posted
        // 100 ms later so the grid can lay out the new cards first.
        if (verticalGrid == null || verticalGrid.getAdapter() == null) return;
        ((DataObjectAdapter) verticalGrid.getAdapter()).setData(data);
        if (focusOnData && data.length > 0)
            new Handler().postDelayed(this::focus, 100);
    }

    /**
     * Unwraps a DataView and tests Purchase, then QuickPackets, then Packet; the first match wins.
     * A purchase whose action is "buy" raises "pay_buy". Other items return before the metric is
     * logged.
     */
    protected void click(Object item) {
        if (item instanceof DataObjectAdapter.DataView)
            item = ((DataObjectAdapter.DataView) item).object;
        if (item instanceof Purchase) {
            Purchase purchase = (Purchase) item;
            action("pay_" + purchase.getAction(), purchase.getId(), purchase);
        } else if (item instanceof QuickPackets) {
            action("pay_quick_packets", ((QuickPackets) item).getId(), (QuickPackets) item);
        } else if (item instanceof Packet) {
            action("pay_packet", ((Packet) item).getId(), (Packet) item);
        } else {
            return;
        }
        if (!keyPage.isEmpty())
            Metrics.event("click_" + keyPage, ((DataObject) item).getId());
    }

    @Override
    public boolean focus() {
        // Returns false until the grid view is built; otherwise it marks the fragment focused and
        // moves to the first card.
        if (verticalGrid == null || verticalGrid.getVerticalGridView() == null) return false;
        isFocus = true;
        focusPosition(0, 0);
        return true;
    }
}
