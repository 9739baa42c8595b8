/*
 * Shows a single-column leanback grid of cards, where each item is drawn by CardVerticalPresenter
 * through a DataObjectAdapter. onCreate builds the adapter and a custom grid presenter before any
 * view exists. When the presenter builds its view holder, it stores the grid view in the
 * fragment's field with animation and row spacing removed. onViewCreated then also clears the item
 * animator, so adding or removing items does not animate.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h._leanback.presenters.selector.CardVerticalPresenter;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

public class ButtonsScrollList extends VerticalGridSupportFragment {

	private static final String TAG = ButtonsScrollList.class.getSimpleName();

	/**
	 * Assigned only in CustomGridPresenter.initializeGridViewHolder, so it is null until the
	 * grid's view holder has been built, and getVerticalGridView can return null before that.
	 */
	private VerticalGridView verticalGridView;
	public VerticalGridView getVerticalGridView() {return verticalGridView; }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setupFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Guards against a grid that was never captured; once it is, both the view animation and
        // the RecyclerView item animator are dropped.
        if (getVerticalGridView() != null) {
            getVerticalGridView().setAnimation(null);
            getVerticalGridView().setItemAnimator(null);
        }
    }

	private void setupFragment() {

        CustomGridPresenter gridPresenter = new CustomGridPresenter();
        setAdapter(new DataObjectAdapter(CardVerticalPresenter.getPresenter()));

        gridPresenter.setShadowEnabled(false);
        setGridPresenter(gridPresenter);

        // Setting one column turns the grid into a plain vertical list; this applies to the same
        // presenter instance already handed to the fragment.
        gridPresenter.setNumberOfColumns(1);
        
	}

    class CustomGridPresenter extends VerticalGridPresenter {

        CustomGridPresenter() {
            // no focus zoom
            super(0, false);
            setShadowEnabled(false);
        }

        @Override
        protected void initializeGridViewHolder(ViewHolder vh) {
            super.initializeGridViewHolder(vh);
            // Stores the grid in the enclosing fragment's field, which is how getVerticalGridView
            // gets its value; the spacing is passed through GlobalVar.scaleVal.
            verticalGridView = vh.getGridView();
            verticalGridView.setAnimation(null);
            verticalGridView.setVerticalSpacing(GlobalVar.scaleVal(0));
        }
    }
}
