/*
 * Reports page views and item events for a screen built from a RowSets, naming the page pref plus
 * rowSets.metrics(). onAttach and restoreFocus register the page. Item events are sent only while
 * that page is Metrics' current page and no main dialog is shown.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h._leanback.activities.BaseActivity;
import ag.a24h._leanback.common.AtvFragment;
import ag.a24h._leanback.dialog.BaseMainDialog;
import ag.a24h.api.RowSets;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.counters.Metrics;

import android.content.Context;

import androidx.annotation.NonNull;

public class RowSetBaseFragment extends AtvFragment {
    private static final String TAG = "RowSetBaseFragment";

    protected RowSets rowSets;
    public void setRowSets(RowSets rowSets){
        this.rowSets = rowSets;
    }
    protected String pref ="";

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        metrics();
    }

    protected String metricsPage(){
        if (rowSets!=null){
            return pref+rowSets.metrics();
        } else
            return pref;
    }

    protected void metrics(){
        if (rowSets != null && !Metrics.isCurrent(metricsPage(), rowSets.getId()))
            Metrics.page(metricsPage(), rowSets.getId());
    }

    protected void showData(DataObjectAdapter.DataView obj){
        // Only the fragment on top of the stack reports. Rows without a Row object report as
        // "channels" with the base row's own id.
        if (obj.getBaseRow() != null && BaseActivity.getStackManager()!=null && BaseActivity.getStackManager().getCurrentFragment()==this){
            String contentType;
            if (obj.getBaseRow().getRow()==null)
                contentType = "channels";
            else contentType= obj.getBaseRow().getRow().contentType;

            long id;
            if (obj.getBaseRow().getRow()==null)
                id=obj.getBaseRow().getId();
            else id= obj.getBaseRow().getRow().getId();

            metrics("show", obj.getBaseRow().getIndex(), obj.position, contentType, id, obj.object );

        }
    }

    public void restoreFocus() {
        if (Metrics.getCurrentPage()==null || !Metrics.getCurrentPage().equals(metricsPage()) )
            Metrics.back(metricsPage());

    }

    protected void metrics(String event, int index, int position, String contentType, long rowId, DataObject data){
        if (!BaseMainDialog.isShow && metricsPage().equals(Metrics.getCurrentPage())) {
            // The label is index, "x", position, "_", row id; row 2, item 5 and row id 40 give
            // "2x5_40".
            Metrics.event(event + "_" + contentType, data.getId(), "" + index + "x" + position +  "_" + rowId);
        }
    }

}
