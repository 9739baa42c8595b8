package ag.a24h._leanback.presenters.selector;

import ag.common.tools.GlobalVar;

import android.util.Log;

import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

/**
 * Grid presenter of AtvGridFragment: no focus zoom, no dimming, no shadows, no item animation. It
 * keeps the grid view it builds, so the owner can read and move the selection.
 */
public class GridPresentSelector extends VerticalGridPresenter {
    private final static String TAG = GridPresentSelector.class.getSimpleName();

    /**
     * Null until the grid view holder is built.
     */
    private VerticalGridView verticalGridView;

    public GridPresentSelector() {
        super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        setShadowEnabled(false);
    }

    public VerticalGridView getVerticalGridView() {
        return verticalGridView;
    }

    @Override
    protected void initializeGridViewHolder(ViewHolder vh) {
        super.initializeGridViewHolder(vh);
        verticalGridView = vh.getGridView();
        verticalGridView.setAnimation(null);
        verticalGridView.setItemAnimator(null);
        verticalGridView.setHorizontalSpacing(GlobalVar.scaleVal(8));
        verticalGridView.setVerticalSpacing(GlobalVar.scaleVal(8));
        Log.i(TAG, "columns: " + getNumberOfColumns());
    }
}
