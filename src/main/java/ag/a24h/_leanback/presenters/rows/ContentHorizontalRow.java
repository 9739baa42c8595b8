/*
 * Content row with horizontal card geometry. It reuses the loading and paging of
 * ContentVerticalRow and only overrides initProp to use wide, short scaled cards placed lower on
 * the screen.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h.api.RowSetsDetail;
import ag.common.tools.GlobalVar;

import android.util.Log;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

public class ContentHorizontalRow extends ContentVerticalRow {
	private final static String TAG = CollectionVerticalRow.class.getName();
	
	public ContentHorizontalRow(HeaderItem headerItem, ObjectAdapter adapter, RowSetsDetail.Row row, int id) {
		super(headerItem, adapter, row, id);
		initProp();
	}
	
	@Override
	protected void initProp() {
		width = GlobalVar.scaleVal(214);
		height = GlobalVar.scaleVal(122);
		top = GlobalVar.scaleVal(489);
		Log.i(TAG, "ContentHorizontalRow: "+  top);
	}
	
	/**
	 * The super constructor already calls this overridden initProp, so the second call assigns the
	 * same values again.
	 */
	public ContentHorizontalRow(ObjectAdapter adapter, RowSetsDetail.Row row) {
		super(adapter, row);
		
		initProp();
	}
}
