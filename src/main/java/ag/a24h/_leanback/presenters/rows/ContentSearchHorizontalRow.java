/*
 * Search results row that keeps the loading and paging of ContentSearchVerticalRow but uses
 * horizontal card geometry, both in the constructor and in initProp.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h.api.RowSetsDetail;
import ag.common.tools.GlobalVar;

import android.util.Log;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

public class ContentSearchHorizontalRow extends ContentSearchVerticalRow {
	
	private final static String TAG = ContentSearchHorizontalRow.class.getName();

	/**
	 * The super constructor calls load() before these horizontal sizes are assigned here.
	 * showFirst was already set there and is set once more.
	 */
	public ContentSearchHorizontalRow(String searchText, HeaderItem headerItem, ObjectAdapter adapter, RowSetsDetail.Row row, int id) {
		super(searchText, headerItem, adapter, row, id);

		width = GlobalVar.scaleVal(214);
		height = GlobalVar.scaleVal(122);
		top = GlobalVar.scaleVal(489);
		
		showFirst = true;
	}

	@Override
	protected void initProp() {
		width = GlobalVar.scaleVal(214);
		height = GlobalVar.scaleVal(122);
		top = GlobalVar.scaleVal(489);
		Log.i(TAG, "ContentHorizontalRow: "+  top);
	}
}
