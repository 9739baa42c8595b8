package ag.a24h._leanback.presenters.rows;

import ag.a24h.api.RowSetsDetail;
import ag.common.tools.GlobalVar;

import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.ObjectAdapter;

/**
 * Grid of similar content on the content card (3 columns). The data come all at once from the
 * card, so the row pages nothing (row is null); it only gives the geometry of the cells for the
 * focus frame and keeps the selected line at the top of the grid.
 */
public class ContentSimilarRow extends ContentVerticalRow {
	private final static String TAG = ContentSimilarRow.class.getSimpleName();

	public ContentSimilarRow(ObjectAdapter adapter, RowSetsDetail.Row row) {
		super(adapter, row);
		showFirst = false;
	}

	@Override
	protected void initProp() {
		left = GlobalVar.scaleVal(88);
		// the middle of a card whose top is at 39, where SimilarFragment.focusRow puts the frame
		top = GlobalVar.scaleVal(39 + 154 / 2);
		width = GlobalVar.scaleVal(272);
		height = GlobalVar.scaleVal(154);
		percent = 0;
		windowAlign = BaseGridView.WINDOW_ALIGN_NO_EDGE;
	}

	@Override
	protected boolean autLoad() {
		return false;
	}

	@Override
	public void update(long id) {
		// all items are given at once
	}

	@Override
	public void load() {
		if (row != null) super.load();
	}

	@Override
	public void updateData() {
		if (row != null) super.updateData();
	}
}
