/*
 * Grid variant of ContentVerticalRow built without a header or id, adding nothing of its own.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h.api.RowSetsDetail;

import androidx.leanback.widget.ObjectAdapter;

public class ContentVerticalGrid extends ContentVerticalRow {
	public ContentVerticalGrid(ObjectAdapter adapter, RowSetsDetail.Row row) {
		super(adapter, row);
		
	}
}
