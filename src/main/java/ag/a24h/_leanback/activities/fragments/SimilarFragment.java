/*
 * Shows a grid of similar content items and reports focus, selection and clicks to the host
 * through action events and Metrics. The caller passes the items through setContents before the
 * view is created. onCreateView then builds the child AtvGridFragment in setup and fills it with
 * the items plus a trailing spacer. The grid listeners keep dataView, currentContent and
 * currentItemViewHolder current for restoreFocus and key handling, while isShow, switched by show
 * and hide, decides whether selection changes are announced. focusRow turns the selected grid
 * position into a highlight rectangle sent as a focus_position action.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h.R;
import ag.a24h._leanback.common.AtvGridFragment;
import ag.a24h._leanback.presenters.rows.ContentSimilarRow;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.system.FocusPosition;
import ag.a24h.api.models.system.HeightEmpty;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimilarFragment extends Base24hFragment {
    protected static final String TAG = "SimilarFragment";

    protected AtvGridFragment atvGridFragment;
    protected ContentSimilarRow baseRow;
    protected DataObjectAdapter.DataView dataView;

    protected Content[] contents;
    protected Content currentContent;
    protected Presenter.ViewHolder currentItemViewHolder;

    /**
     * Gates the select_object_simple announcement in the selection listener, so moving through the
     * grid while it is hidden announces nothing.
     */
    private boolean isShow = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_similar, container, false);

        init();

        mMainView.requestFocus();

        // setup must run before the row is built, because baseRow and setDataIndex both read
        // atvGridFragment's adapter.
        setup();

        baseRow = new ContentSimilarRow(atvGridFragment.getAdapter(), null);
        baseRow.setShowFirst(false);

        // contents must already be set; the list copy lets a spacer of full width and 720 height
        // follow the real items, e.g. 5 contents give 6 adapter entries.
        List<DataObject> data = new ArrayList<DataObject>(Arrays.asList(contents));
        data.add(new HeightEmpty(ViewGroup.LayoutParams.MATCH_PARENT, 720));

        ((DataObjectAdapter) atvGridFragment.getAdapter()).setDataIndex(data.toArray(new DataObject[0]), baseRow);

        return mMainView;
    }

    public void show() {
        isShow = true;
        Log.i(TAG, "show");
        mMainView.requestFocus();

        focusRow();

        atvGridFragment.getGridPresenter().getVerticalGridView().requestFocus();
        // Selection is reset to the first item before focusing, so the highlight and the announced
        // item start at position 0.
        atvGridFragment.setSelectedPosition(0);

        focus();

        action("focus_show", 1);

        if (dataView != null)
            action("select_object_simple", dataView.getId(), dataView.object);
    }

    @Override
    public boolean focus() {
        return focus(0);
    }

    // retries focusing the first item until its view holder exists
    public boolean focus(int delay) {
        // delay counts attempts, not time: each retry waits 10 ms, so up to 100 attempts (about
        // one second) are made. Only the synchronous first attempt can return true; posted retries
        // drop their result, so focus() returns false whenever the view holder was not ready yet.
        if (delay < 100) {
            RecyclerView.ViewHolder mVHs = atvGridFragment.getGridPresenter().getVerticalGridView().findViewHolderForAdapterPosition(0);
            if (mVHs != null && mVHs.itemView.requestFocus()) {
                action("focus_show", 1);
                return true;
            }
            new Handler().postDelayed(() -> focus(delay + 1), 10);
        }
        return false;
    }

    public void setContents(Content[] contents) {
        this.contents = contents;
    }

    /**
     * Unlike click and focus metrics, this uses the item's own position rather than the grid's
     * selected position.
     */
    protected void showData(DataObjectAdapter.DataView o) {
        if (o != null) {
            Log.i(TAG, "position:" + o.position);
            if (o.object instanceof Content) {
                metrics("show", o.object, o.position);
            }
        }
    }

    @Override
    protected void onEvent(String key, long id, Intent params) {
        super.onEvent(key, id, params);
        if ("show_data".equals(key)) {
            showData((DataObjectAdapter.DataView) params.getSerializableExtra("obj"));
        }
    }

    /**
     * Restores the state of the last click: the highlight, focus on the clicked item view and, 100
     * ms later, the select_object_simple announcement of the clicked content.
     */
    public void restoreFocus() {
        focusRow();
        if (currentItemViewHolder != null)
            currentItemViewHolder.view.requestFocus();
        if (currentContent != null) {
            new Handler().postDelayed(() -> {
                action("select_object_simple", currentContent.getId(), currentContent);
            }, 100);
        }
        action("focus_show", 1);
    }

    protected void setup() {
        if (getActivity()==null) return;
        // The literal 3 in dispatchKeyEvent is separate from getNumberOfColumns used in focusRow
        // and metrics; changing one alone shifts which items count as first row or left column.
        atvGridFragment = new AtvGridFragment(3);

        atvGridFragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {

            if (item != null) {
                currentItemViewHolder = itemViewHolder;
                // One chained assignment records the clicked item in dataView and its Content in
                // currentContent, then sends its id with show_more; the cast expects the item's
                // object to be a Content.
                action("show_more", (currentContent = (Content) (dataView = (DataObjectAdapter.DataView) item).object).getId(), currentContent);
                metrics("click", currentContent);
            }
        });
        atvGridFragment.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {

            if (item instanceof DataObjectAdapter.DataView) {
                dataView = (DataObjectAdapter.DataView) item;

                if (isShow) {
                    action("select_object_simple", dataView.getId(), dataView.object);
                }

                Log.i(TAG, "position:" + dataView.position);

                if (dataView.object instanceof Content) {
                    metrics("focus", dataView.object);
                }

            }

            VerticalGridView gridView = atvGridFragment.getGridPresenter().getVerticalGridView();

            if (gridView != null && baseRow != null) {
                // baseRow's alignment is applied on every selection so the grid keeps scrolling to
                // the row's offset.
                gridView.setWindowAlignment(baseRow.getWindowAlign());
                gridView.setWindowAlignmentOffsetPercent(baseRow.getPercent());
                gridView.setWindowAlignmentOffset(baseRow.getTop());
            }
            focusRow();
        });

        getChildFragmentManager().beginTransaction().replace(R.id.grid_content, atvGridFragment).commitAllowingStateLoss();
    }


    public void focusRow() {
        if (baseRow != null) {
            FocusPosition position = new FocusPosition(
                    baseRow.getLeft(),
                    GlobalVar.scaleVal(39),
                    baseRow.getWidth(),
                    baseRow.getHeight());
            // Column is the selected position modulo the column count, and left moves one cell
            // width plus spacing per column, e.g. left 100, width 300, spacing 20, position 4 of 3
            // columns gives column 1 and left 420. Without a presenter the base left stays.
            if (atvGridFragment.getGridPresenter() == null) position.left = baseRow.getLeft();
            else {
                int pos = atvGridFragment.getGridPresenter().getVerticalGridView().getSelectedPosition() % atvGridFragment.getGridPresenter().getNumberOfColumns();
                Log.i(TAG, "pos: " + pos);
                int wWidth = baseRow.getWidth() + atvGridFragment.getGridPresenter().getVerticalGridView().getHorizontalSpacing();
                position.left = baseRow.getLeft() + pos * wWidth;
            }
            action("focus_position", position.getId(), position);
        }
    }

    protected void metrics(String event, DataObject obj) {
        metrics(event, obj, atvGridFragment.getGridPresenter().getVerticalGridView().getSelectedPosition());
    }

    protected void metrics(String event, DataObject obj, int index) {
        // Logged only while the Metrics page is similar. Index 7 with 3 columns gives column 1,
        // row 2 and the label 2x1.
        if ("similar".equals(Metrics.getCurrentPage())) {
            int pos = index % atvGridFragment.getGridPresenter().getNumberOfColumns(); // индекс колонки
            int row = (index - pos) / atvGridFragment.getGridPresenter().getNumberOfColumns(); // индекс ряда

            Metrics.event(event + "_content", obj.getId(), row + "x" + pos);
        }
    }


    public void hide() {
        isShow = false;
        atvGridFragment.setSelectedPosition(0);
        action("logo_state", 1);
        action("focus_show", 0);
        action("hide_similar", 0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "KeyEvent: " + event.getKeyCode());

            // Back hides the grid but does not leave the switch early; its key code matches
            // neither case below.
            if (GlobalVar.isBack(event)) {
                hide();
                res = true;
            }

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:

                    if (dataView != null) {
                        Log.i(TAG, "position: " + dataView.position);
                        // Up is consumed in the first row (positions 0 to 2) and while nothing is
                        // selected, so focus cannot leave the grid upward.
                        if (dataView.position < 3)
                            res = true;
                    }
                    else res = true;

                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (dataView != null) {
                        Log.i(TAG, "position: " + dataView.position);
                        // Left from the first column, positions 0, 3, 6 and so on, closes the grid
                        // instead of moving focus out.
                        if ((dataView.position) % 3 == 0) {
                            hide();
                            res = true;
                        }
                    }
                    break;
            }

        }

        // The superclass sees only events not consumed here, including every key-up event.
        return res || super.dispatchKeyEvent(event);
    }

}
