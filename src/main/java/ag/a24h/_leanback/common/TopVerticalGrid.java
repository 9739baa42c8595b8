/*
 * Builds its grid in onCreate, with a one-column presenter and no shadow feeding a
 * DataObjectAdapter of cards. The presenter's holder hook stores the grid view, which
 * getVerticalGridView and setSelectedPositionQuick then expose. That field stays null until the
 * presenter has created its holder.
 */
package ag.a24h._leanback.common;

import ag.a24h.widgets.CardPresenterSelector;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

/**
 * Single-column vertical grid of cards aligned to the top edge, using {@link
 * VerticalGridPresenter}.
 */
public class TopVerticalGrid extends VerticalGridSupportFragment {

    private static final String TAG = "VerticalGrid";
    private VerticalGridView verticalGridView;

    public VerticalGridView getVerticalGridView() {
        return verticalGridView;
    }



    @Override public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setupFragment();
    }

    /**
     * Does nothing until the grid view exists and has an adapter, so calls made too early are
     * dropped.
     */
    public void setSelectedPositionQuick(int pos){
        if(verticalGridView != null && verticalGridView.getAdapter() != null)
            verticalGridView.setSelectedPosition(pos);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // hide all title components
        getTitleViewAdapter().updateComponentsVisibility(0);
    }

    private void setupFragment() {
        CustomGridPresenter gridPresenter = new CustomGridPresenter();

        DataObjectAdapter adapter = new DataObjectAdapter(new CardPresenterSelector());
        setAdapter(adapter);
        gridPresenter.setShadowEnabled(false);
        setGridPresenter(gridPresenter);

        gridPresenter.setNumberOfColumns(1);
    }

    class CustomGridPresenter extends VerticalGridPresenter {

        CustomGridPresenter() {
            // No zoom on focus and, through the second argument, no focus dimmer.
            super(FocusHighlight.ZOOM_FACTOR_NONE,false);
        }

        @Override protected void initializeGridViewHolder(ViewHolder holder) {
            super.initializeGridViewHolder(holder);

            // The only place the field is set, so it follows whichever holder was created last.
            verticalGridView = holder.getGridView();
            // A zero move duration makes items jump into place instead of animating.
            if(verticalGridView.getItemAnimator() != null) verticalGridView.getItemAnimator().setMoveDuration(0);

            // Pins the selected item to the low (top) edge: 0% of the window plus a scaled offset
            // of 30.
            verticalGridView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_LOW_EDGE);
            verticalGridView.setWindowAlignmentOffsetPercent(0.0F);
            verticalGridView.setWindowAlignmentOffset(GlobalVar.scaleVal(30));
        }
    }

}
