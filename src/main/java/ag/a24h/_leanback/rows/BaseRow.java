package ag.a24h._leanback.rows;

import ag.a24h.api.RowSetsDetail;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.data.DataSource;
import ag.common.tools.GlobalVar;

import android.util.Log;
import android.view.View;

import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of cards built from a RowSetsDetail.Row template. It keeps the geometry of its cards
 * (left, top, width, height in screen pixels) for the focus frame and the window alignment, the
 * grid views that show it, and the paging state (fullLoad, isUpdating) that the subclasses use
 * when they fetch the next page.
 */
public class BaseRow extends ListRow {
    private final static String TAG = BaseRow.class.getSimpleName();

    protected RowSetsDetail.Row row;
    /** Position of the row in its row set. */
    protected int index = 0;

    protected int left = GlobalVar.scaleVal(88);
    protected int top = GlobalVar.scaleVal(393);
    protected int width = GlobalVar.scaleVal(152);
    protected int height = GlobalVar.scaleVal(86);
    protected float percent = 0;
    protected int windowAlign = BaseGridView.WINDOW_ALIGN_NO_EDGE;

    /** True for a row shown as a horizontal line on the home page, false inside a grid page. */
    protected boolean showFirst = true;
    /** The last page was shorter than a full one; nothing more to fetch. */
    protected boolean fullLoad = false;
    /** A page request is running. */
    protected boolean isUpdating = false;
    /** The running request, cancelled when the row view is unbound. */
    protected DataSource.dataClient dataClient;

    protected HorizontalGridView horizontalGridView;
    protected VerticalGridView verticalGridView;
    protected View mainView;

    /**
     * Header-less row of a grid page; the subclass sets row itself.
     */
    public BaseRow(ObjectAdapter adapter) {
        super(adapter);
    }

    public BaseRow(HeaderItem headerItem, ObjectAdapter adapter, RowSetsDetail.Row row, int index) {
        super(headerItem, adapter);
        this.row = row;
        this.index = index;
    }

    public RowSetsDetail.Row getRow() {
        return row;
    }

    public int getIndex() {
        return index;
    }

    // <editor-fold desc="loading">

    /**
     * Fills the adapter. The base row has nothing to load.
     */
    public void load() {
        Log.i(TAG, "load: " + getClass().getSimpleName());
    }

    /**
     * Called by the card presenters with the id of a bound card; paging rows fetch the next page
     * when it is near the end.
     */
    public void update(long id) {
    }

    /**
     * Refreshes the row when its page comes back. Rows that load themselves on binding are loaded
     * again only while empty.
     */
    public void updateData() {
        Log.i(TAG, "updateData: " + getClass().getSimpleName());
        if (autLoad() && getAdapter() != null && getAdapter().size() == 0)
            load();
    }

    /**
     * Refreshes the row only when its data are out of date. The base row never is.
     */
    public void updateDataIfNeed() {
    }

    /**
     * Whether the row is loaded by its presenter when bound. Rows that load from their
     * constructor return false.
     */
    protected boolean autLoad() {
        return true;
    }

    /**
     * Puts the objects into the adapter as cards of this row.
     */
    public void setData(DataObject[] objects) {
        if (getAdapter() instanceof DataObjectAdapter)
            ((DataObjectAdapter) getAdapter()).setDataIndex(objects, this);
    }

    /**
     * Stops the running page request.
     */
    public void cancel() {
        if (dataClient != null) {
            dataClient.cancel();
            dataClient = null;
        }
        isUpdating = false;
    }

    /**
     * After new data: keeps the selection of the grid inside the adapter, so a shorter list does
     * not leave it past the end.
     */
    public void fixPosition() {
        if (getAdapter() == null) return;
        int size = getAdapter().size();
        if (horizontalGridView != null && size > 0 && horizontalGridView.getSelectedPosition() >= size)
            horizontalGridView.setSelectedPosition(size - 1);
        updateHighlight(horizontalGridView == null ? 0 : Math.max(horizontalGridView.getSelectedPosition(), 0));
    }

    // </editor-fold>

    // <editor-fold desc="views">

    public void setHorizontalGridView(HorizontalGridView horizontalGridView) {
        this.horizontalGridView = horizontalGridView;
    }

    public HorizontalGridView getHorizontalGridView() {
        return horizontalGridView;
    }

    public void setVerticalGridView(VerticalGridView verticalGridView) {
        this.verticalGridView = verticalGridView;
    }

    public VerticalGridView getVerticalGridView() {
        return verticalGridView;
    }

    public void setMainView(View mainView) {
        this.mainView = mainView;
    }

    public View getMainView() {
        return mainView;
    }

    public void setShowFirst(boolean showFirst) {
        this.showFirst = showFirst;
    }

    public boolean getShowFirst() {
        return showFirst;
    }

    /**
     * Dims the cards before the selected position of a home row (they slide under the menu);
     * the selected card and the ones after it are fully shown.
     */
    public void updateHighlight(int position) {
        if (horizontalGridView == null || !showFirst) return;
        for (int i = 0; i < horizontalGridView.getChildCount(); i++) {
            View child = horizontalGridView.getChildAt(i);
            RecyclerView.ViewHolder holder = horizontalGridView.getChildViewHolder(child);
            if (holder == null) continue;
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) continue;
            child.setAlpha(pos < position ? 0.25f : 1f);
        }
    }

    /**
     * Sets the opacity of the row view; with animate the change fades over 300 ms.
     */
    public void setAlpha(float alpha, boolean animate) {
        if (mainView == null) return;
        mainView.animate().cancel();
        if (animate)
            mainView.animate().alpha(alpha).setDuration(300).start();
        else
            mainView.setAlpha(alpha);
    }

    // </editor-fold>

    // <editor-fold desc="geometry">

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getPercent() {
        return percent;
    }

    public int getWindowAlign() {
        return windowAlign;
    }

    // </editor-fold>
}
