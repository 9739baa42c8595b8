/*
 * A leanback vertical grid fragment set up as a one-column list with no shadows, whose rows are
 * drawn by TitlePresenter through a DataObjectAdapter. The grid presenter's view-holder hook keeps
 * the inner grid view so the owner can reach it and turns off item animations on it.
 */
package ag.a24h.filters;

import ag.common.data.DataObjectAdapter;

import android.os.Bundle;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

/**
 * One-column list of filters of FilterDialog (gridList), or of the videos of BrowserFilterActivity;
 * the owner fills the adapter and sets the listeners.
 */
public class MenuFragment extends VerticalGridSupportFragment {

    /**
     * Stays null until leanback creates the grid's view holder for the fragment view.
     */
    private VerticalGridView verticalGridView;

    public VerticalGridView getVerticalGridView() {
        return verticalGridView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter(0, false) {
            @Override
            protected void initializeGridViewHolder(ViewHolder vh) {
                super.initializeGridViewHolder(vh);
                verticalGridView = vh.getGridView();
                verticalGridView.setItemAnimator(null);
            }
        };
        gridPresenter.setShadowEnabled(false);
        gridPresenter.setNumberOfColumns(1);
        setGridPresenter(gridPresenter);
        setAdapter(new DataObjectAdapter(new TitlePresenter()));
    }
}
