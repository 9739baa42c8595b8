package ag.a24h._leanback.activities.fragments;

import ag.a24h._leanback.activities.home.StackItem;
import ag.a24h.api.RowSets;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

/**
 * A row set stacked over the main page (StackManager.addRowSet, e.g. a "show_rowset" deep link or
 * a collection card). It shows the rows like MainV3Fragment; Back, or Left from the first card,
 * closes it with "hide_second". The row set may arrive after the view exists.
 */
public class RowSetFragment extends MainV3Fragment implements StackItem {
    private final static String TAG = RowSetFragment.class.getSimpleName();

    protected boolean active = true;

    public RowSetFragment() {
        pref = "rowset_";
    }

    @Override
    public void setRowSets(RowSets rowSets) {
        super.setRowSets(rowSets);
        Log.i(TAG, "setRowSets: " + (rowSets == null ? "null" : rowSets.getId()));
        // StackManager sets the row set after the fragment is added; the view may already exist.
        if (getView() != null && rowSets != null) {
            metrics();
            loadData();
        }
    }

    /**
     * Retries until the rows exist (about one second), then focuses the first row.
     */
    @Override
    public boolean focus() {
        return focus(0);
    }

    protected boolean focus(int counter) {
        if (counter > 100) return false;
        if (getVerticalGridView() != null && mAdapter != null && mAdapter.size() > 0) {
            action("show_back", 1L);
            return super.focus();
        }
        new Handler().postDelayed(() -> focus(counter + 1), 10);
        return false;
    }

    @Override
    public void restoreFocus() {
        if (Metrics.getCurrentPage() == null || !Metrics.getCurrentPage().equals(metricsPage()))
            Metrics.back(metricsPage());
        focus();
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    protected void close() {
        action("focus_show", 0L);
        action("hide_second", 0L);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (GlobalVar.isBack(event)) {
                close();
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && dataView != null && dataView.position == 0) {
                close();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
