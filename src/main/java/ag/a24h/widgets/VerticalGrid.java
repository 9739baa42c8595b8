/*
 * Hosts a single-column leanback vertical grid with focus zoom, shadows, item animations and the
 * title bar turned off. A DataObjectAdapter feeds it and picks card presenters through
 * CardPresenterSelector. The adapter and presenter are installed in onCreate. The inner presenter
 * hands its VerticalGridView back to the fragment once the view holder is built, so
 * getVerticalGridView and setSelectedPositionQuick only work after that point.
 */
package ag.a24h.widgets;

import ag.common.data.DataObjectAdapter;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

/*
 * Одноколоночный вертикальный список на базе
 * androidx.leanback.app.VerticalGridSupportFragment
 */

public class VerticalGrid extends VerticalGridSupportFragment {
    private static final String TAG = "VerticalGrid";
    /**
     * Null until CustomGridPresenter initializes the grid view holder.
     */
    private VerticalGridView verticalGridView;

    public VerticalGridView getVerticalGridView() {
        return verticalGridView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setupFragment();
    }

    /**
     * No focus zoom and no focus dimming, so the focused row keeps its size and brightness.
     */
    class CustomGridPresenter extends VerticalGridPresenter {
        CustomGridPresenter() {
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        }

        @Override
        protected void initializeGridViewHolder(VerticalGridPresenter.ViewHolder vh) {
            super.initializeGridViewHolder(vh);
            verticalGridView = vh.getGridView();
            if (verticalGridView.getItemAnimator() != null)
                verticalGridView.getItemAnimator().setMoveDuration(0);
            verticalGridView.setVerticalSpacing(0);
            // With the animator removed, inserts, moves and selection changes apply at once.
            verticalGridView.setItemAnimator(null);
            verticalGridView.suppressLayout(false);
            verticalGridView.setLayoutFrozen(false);

        }
    }

    /**
     * Does nothing while the grid view or its adapter is absent; any NullPointerException thrown
     * by the selection is logged and ignored.
     */
    public void setSelectedPositionQuick(int pos) {
        try {
            if (verticalGridView != null && verticalGridView.getAdapter() != null)
                verticalGridView.setSelectedPosition(pos);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // hide all title view components
        getTitleViewAdapter().updateComponentsVisibility(0);
    }

    /**
     * Called from onCreate so the adapter and presenter are in place before the fragment creates
     * its view; the column count is set on the same presenter object.
     */
    private void setupFragment() {
        VerticalGridPresenter gridPresenter;
        gridPresenter = new CustomGridPresenter();
        setAdapter(new DataObjectAdapter(new CardPresenterSelector()));

        gridPresenter.setShadowEnabled(false);
        setGridPresenter(gridPresenter);

        gridPresenter.setNumberOfColumns(1);
    }

}
