/*
 * Provides a single-column Leanback vertical grid of CardVerticalPresenter cards with focus zoom,
 * shadows and item animations turned off, and with focused rows aligned near the top. onCreate
 * installs the adapter and the custom grid presenter. The presenter captures the grid view when it
 * initialises its view holder, and getVerticalGridView exposes it from then on.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h._leanback.presenters.selector.CardVerticalPresenter;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

public class ButtonsList extends VerticalGridSupportFragment {

    private static final String TAG = ButtonsList.class.getSimpleName();

    /**
     * Null until CustomGridPresenter.initializeGridViewHolder runs, so it must not be used before
     * the grid view exists.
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Removing the view animation and the item animator, and leaving layout unsuppressed,
        // makes adapter changes show without transitions.
        getVerticalGridView().setAnimation(null);
        getVerticalGridView().setItemAnimator(null);
        getVerticalGridView().suppressLayout(false);
    }

    private void setupFragment() {
        final CustomGridPresenter gridPresenter = new CustomGridPresenter();
        DataObjectAdapter dataObjectAdapter = new DataObjectAdapter(CardVerticalPresenter.getPresenter());
        setAdapter(dataObjectAdapter);
        gridPresenter.setShadowEnabled(false);
        setGridPresenter(gridPresenter);
        gridPresenter.setNumberOfColumns(1);
    }

    class CustomGridPresenter extends VerticalGridPresenter {
        CustomGridPresenter() {
            // ZOOM_FACTOR_NONE with a false focus-dimmer flag means focused cards are neither
            // scaled nor dimmed.
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
            setShadowEnabled(false);
        }

        @Override
        protected void initializeGridViewHolder(ViewHolder vh) {
            super.initializeGridViewHolder(vh);
            verticalGridView = vh.getGridView();
            // Focused rows align to the high edge. The later call sets the offset to a scaled 24,
            // replacing the 0 set before it, and the large bottom padding leaves room for rows
            // near the end to scroll up to that line.
            verticalGridView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_HIGH_EDGE);
            verticalGridView.setWindowAlignmentOffset(0);
            verticalGridView.setWindowAlignmentOffsetPercent(0);
            verticalGridView.setVerticalSpacing(GlobalVar.scaleVal(0));
            verticalGridView.setWindowAlignmentOffset(GlobalVar.scaleVal(24));
            verticalGridView.setPadding(0, 0, 0, GlobalVar.scaleVal(1400));

            verticalGridView = vh.getGridView();
            // Move duration is set to 0 only when an animator exists, so moves are not animated.
            if (verticalGridView.getItemAnimator() != null)
                verticalGridView.getItemAnimator().setMoveDuration(0);
        }
    }

}
