/*
 * Shows search results for one fixed search text as a row of cards, fetched in pages of ten.
 * load() cancels any earlier request and fetches the first page, picking horizontal or vertical
 * card geometry from the result. update() fetches the next page when focus nears the end. Both
 * paths rebuild the adapter data with a trailing WidthEmpty spacer. The inherited fullLoad and
 * isUpdating flags stop requests after a short page or while one is pending.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.system.WidthEmpty;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.data.DataSource;
import ag.common.tools.GlobalVar;

import android.util.Log;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContentSearchVerticalRow extends BaseRow {
	
	private final static String TAG = CollectionVerticalRow.class.getName();
	protected final String searchText;
	
	/**
	 * load() runs inside this constructor, so it starts before any subclass constructor body.
	 * showFirst is set only after that call.
	 */
	public ContentSearchVerticalRow(String searchText, HeaderItem headerItem, ObjectAdapter adapter, RowSetsDetail.Row row, int id) {
		super(headerItem, adapter, row, id);
		this.searchText = searchText;
		Log.i(TAG, "create = searchText:" + searchText);
		top = GlobalVar.scaleVal( 535);
		percent = 0;
		width = GlobalVar.scaleVal(152);
		height = GlobalVar.scaleVal(212);
		
		load();
		showFirst = true;
	}
	
	protected void initProp() {
		top = GlobalVar.scaleVal(535);
		percent = 0;
		width = GlobalVar.scaleVal(152);
		height = GlobalVar.scaleVal(212);
	}
	
	@Override
	protected boolean autLoad() {
		return false;
	}
	
	@Override
	public void update(long id) {
		// No paging once a short page has marked the list complete, or while a page request is
		// pending.
		if (fullLoad) return;
		if (isUpdating) return;

		int pos = ((DataObjectAdapter)getAdapter()).getPosition(id);
		Log.i(TAG, "update: " + pos);
		// The next page is requested when focus is within two items of the adapter end, counting
		// the spacer. With 11 items (ten results plus the spacer), focusing position 9 gives 9 + 2
		// >= 11 and triggers it. The offset is size minus one, which leaves out the spacer.
		if (pos + 2 >= getAdapter().size()) {
			isUpdating = true;
			
			row.loadContentSearch(this.searchText, getAdapter().size() - 1, 10, new RowSetsDetail.Row.RowContent.Loader() {
				@Override
				public void onLoad(RowSetsDetail.Row.RowContent<?> data) {
					
					// A page shorter than ten means no further results remain.
					fullLoad = data.contents.length < 10;
					
					Log.i(TAG, "load:" + data.contents.length + " fullLoad: " + fullLoad);
					
					
					List<DataObject> list = new ArrayList<>();
					// Existing items are unwrapped from their DataView holders and the old spacer
					// is dropped. Only the new spacer then ends the list.
					for(DataObject object : ((DataObjectAdapter)getAdapter()).getData()) {
						if (object instanceof DataObjectAdapter.DataView) {
							DataObjectAdapter.DataView view = (DataObjectAdapter.DataView)object;
							if (view.object instanceof WidthEmpty) continue;
							list.add(view.object);
						}
					}
					list.addAll(Arrays.asList((DataObject[]) data.contents));
					
					Log.i(TAG, "total: " + list.size());
					
					list.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
					
					((DataObjectAdapter)getAdapter()).setDataIndex(list.toArray(new DataObject[0]), ContentSearchVerticalRow.this);
					((DataObjectAdapter)getAdapter()).notifyChangedData();
					isUpdating = false;
				}
				
				@Override
				public void onError(int i, Message error) {
					// Clearing the flag lets a later focus change request the same page again.
					isUpdating = false;
				
				}
			});

		}
	}
	
	/**
	 * Handle of the first-page request, kept so a new load() can cancel it.
	 */
	private DataSource.dataClient dataClient;
	
	@Override
	public void load() {
		Log.i(TAG, "searchText:" + searchText);

		if (dataClient != null) dataClient.cancel();
		
		GlobalVar.GlobalVars().action("show_main_loader", 0L);
		
		dataClient = row.loadContentSearch(this.searchText, 0, 10, new RowSetsDetail.Row.RowContent.Loader() {
			@Override
			public void onLoad(RowSetsDetail.Row.RowContent<?> data) {
				// No results remove the row and mark it complete, so update() never pages.
				if (data.contents == null || data.contents.length == 0) {
					Log.i(TAG, "remove_row: " + getId());
					
					fullLoad = true;
					
					GlobalVar.GlobalVars().action("remove_row", getId());
				} else {
					
					fullLoad = data.contents.length < 10;

					// Horizontal layout is chosen by template name or by the first element's type.
					// The cast below then needs every element to be ContentHorizontal. initProp()
					// runs before these assignments, so the horizontal geometry is kept.
					if (data.template.equals("favorite-h") || data.template.equals("content-h") ||
						data.contents[0] instanceof RowSetsDetail.Row.ContentHorizontal) {

						initProp();

						width = GlobalVar.scaleVal(214);
						height = GlobalVar.scaleVal(122);
						top = GlobalVar.scaleVal(489);

						List<DataObject> arrayList = new ArrayList(Arrays.asList(
							(RowSetsDetail.Row.ContentHorizontal[])data.contents));

						arrayList.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
						((DataObjectAdapter) getAdapter()).setDataIndex(arrayList.toArray(new DataObject[0]), ContentSearchVerticalRow.this);
					}else {

						// Otherwise every element must be a ContentVertical for this cast to
						// succeed.
						List<DataObject> arrayList = new ArrayList(Arrays.asList((RowSetsDetail.Row.ContentVertical[]) data.contents));

						arrayList.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
						((DataObjectAdapter) getAdapter()).setDataIndex(arrayList.toArray(new DataObject[0]), ContentSearchVerticalRow.this);
					}

				}
				GlobalVar.GlobalVars().action("hide_main_loader", 0L);
			}
			
			@Override
			public void onError(int i, Message error) {
				GlobalVar.GlobalVars().error(error, 2L);
				GlobalVar.GlobalVars().action("hide_main_loader", 0L);
			}
		});
	}
}
