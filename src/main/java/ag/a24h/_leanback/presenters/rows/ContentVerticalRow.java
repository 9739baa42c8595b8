/*
 * Renders a RowContent model as a row of cards and pages more items in groups of ten.
 * load(boolean) either uses content already held by the row model or requests the first page.
 * load(RowContent) picks horizontal or vertical geometry from the template or first item and
 * closes the list with a spacer. update() appends later pages. The inherited fullLoad and
 * isUpdating flags block requests after a short page or while one is pending.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.system.HeightEmpty;
import ag.a24h.api.models.system.WidthEmpty;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.util.Log;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContentVerticalRow extends BaseRow {
	
	private final static String TAG = ContentVerticalRow.class.getName();
	
	/**
	 * Takes no header or id. The row model is stored after initProp, and update() returns early
	 * while it is null.
	 */
	public ContentVerticalRow(ObjectAdapter adapter, RowSetsDetail.Row row) {
		super(adapter);
		initProp();
		this.row = row;
	}
	
	public ContentVerticalRow(HeaderItem headerItem, ObjectAdapter adapter, RowSetsDetail.Row row, int id) {
		super(headerItem, adapter, row, id);
		initProp();
	}

	/**
	 * Vertical card geometry. Subclasses override this, and both constructors call it.
	 */
	protected void initProp() {
		top = GlobalVar.scaleVal(535);
		percent = 0;
		width = GlobalVar.scaleVal(152);
		height = GlobalVar.scaleVal(212);
	}
	
	@Override
	public void update(long id) {
		if (fullLoad) return;
		if (isUpdating) return;
		
		if (row == null) return;
		
		int pos = ((DataObjectAdapter)getAdapter()).getPosition(id);
		Log.i(TAG, "update: " + pos);

		int size = getAdapter().size();
		DataObject[] items = ((DataObjectAdapter)getAdapter()).getData();
		// The trailing spacer is left out of the count: a WidthEmpty when showFirst is set,
		// otherwise a HeightEmpty if one ends the list. The result is the number of real items and
		// is used as the next offset. With ten cards plus a spacer, size is 10, so focusing
		// position 0 already triggers a request (0 + 10 >= 10).
		if (showFirst) size--;
		else if (items.length > 0 && items[items.length - 1] instanceof DataObjectAdapter.DataView
				&& ((DataObjectAdapter.DataView) items[items.length - 1]).object instanceof HeightEmpty) size--;
		
		if (pos + 10 >= size) {
			isUpdating = true;
			
			row.loadContent(size, 10, new RowSetsDetail.Row.RowContent.Loader() {
				@Override
				public void onLoad(RowSetsDetail.Row.RowContent<?> data) {
					// A null page marks the list complete and leaves the adapter as it is.
					if (data.contents == null) {
						fullLoad = true;
						isUpdating = false;
						return;
					}
					fullLoad = data.contents.length < 10;
					
					Log.i(TAG, "load:" + data.contents.length + " fullLoad: " + fullLoad);
					
					
					List<DataObject> list = new ArrayList<>();
					for(DataObject object : ((DataObjectAdapter)getAdapter()).getData()) {
						if (object instanceof DataObjectAdapter.DataView) {
							DataObjectAdapter.DataView view = (DataObjectAdapter.DataView)object;
							
							// Both spacer kinds are dropped before the new items are appended, so
							// one spacer matching showFirst ends the list.
							if (view.object instanceof WidthEmpty ||
								view.object instanceof HeightEmpty) continue;
								
							list.add(view.object);
						}
					}
					list.addAll(Arrays.asList((DataObject[]) data.contents));
					
					Log.i(TAG, "total: " + list.size());
					
					if (showFirst)
						list.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
					else
						list.add(new HeightEmpty(-1, GlobalVar.scaleVal(720)));
					
					((DataObjectAdapter)getAdapter()).setDataIndex(list.toArray(new DataObject[0]), ContentVerticalRow.this);
					isUpdating = false;
				}
				
				@Override
				public void onError(int i, Message error) {
					// Clearing the flag before reporting lets a later focus change retry this
					// page.
					isUpdating = false;
					GlobalVar.GlobalVars().error(error, 2L);
				}
			});
			
		}
	}
	
	
	
	public void load(RowSetsDetail.Row.RowContent<?> content) {
		Log.i(TAG, "load: " + (content.contents == null ? 0 : content.contents.length));
		
		// A null or empty list asks for the row to be removed and marks it complete.
		if (content.contents == null || content.contents.length == 0) {
			Log.i(TAG, "remove_row: " +getId());
			
			fullLoad = true;
			
			GlobalVar.GlobalVars().action("remove_row", getId());
		}else {
			// Fewer than ten items mean the first page holds everything, so update() will not
			// page.
			fullLoad = content.contents.length < 10;
			
			// initProp() runs first, so the horizontal geometry assigned after it is kept.
			if (content.template.equals("favorite-h") ||
				content.template.equals("content-h") ||
				content.contents[0] instanceof RowSetsDetail.Row.ContentHorizontal) {
				
				initProp();
				
				width = GlobalVar.scaleVal(214);
				height = GlobalVar.scaleVal(122);
				top = GlobalVar.scaleVal(489);
				
				List<DataObject> arrayList = new ArrayList(Arrays.asList(
					(RowSetsDetail.Row.ContentHorizontal[])content.contents));
				
				if (showFirst)
					arrayList.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
				else
					arrayList.add(new HeightEmpty(-1, GlobalVar.scaleVal(720)));
				
				((DataObjectAdapter) getAdapter()).setDataIndex(arrayList.toArray(new DataObject[0]), this);
				
			}else {
				
				List<DataObject> arrayList = new ArrayList(Arrays.asList((RowSetsDetail.Row.ContentVertical[]) content.contents));
				
				// In the vertical branch without showFirst no spacer is added, while the
				// horizontal branch adds a HeightEmpty.
				if (showFirst)
					arrayList.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
				
				((DataObjectAdapter) getAdapter()).setDataIndex(arrayList.toArray(new DataObject[0]), this);
			}

			fixPosition();
		}
	}

	@Override
	public void updateData() {
		Log.i(TAG, "updateData");
		load(true);
	}

	@Override
	public void load() {
		load(false);
	}
	
	public void load(boolean reload) {
		Log.i(TAG, "load: " + row.getStringId());
		
		// Content already held by the row model is shown directly unless a reload is forced.
		if (row instanceof RowSetsDetail.Row.RowContent && !reload) {
			load( (RowSetsDetail.Row.RowContent)row );
			Log.i(TAG, "SKIP");
		}else
		if ( ((DataObjectAdapter)getAdapter()).getData().length == 0 || reload) {
			GlobalVar.GlobalVars().action("show_main_loader", 0L);
			dataClient = row.loadContent(0, 10, new RowSetsDetail.Row.RowContent.Loader() {
				@Override
				public void onLoad(RowSetsDetail.Row.RowContent<?> data) {
					((DataObjectAdapter) getAdapter()).setData(new DataObject[]{});

					// The adapter data is emptied first, then rebuilt from this first page.
					load(data);
					fixPosition();
					
					GlobalVar.GlobalVars().action("hide_main_loader", 0L);
				}
				
				@Override
				public void onError(int i, Message error) {
					// A failed first page removes this row as well as reporting the error.
					GlobalVar.GlobalVars().action("remove_row", getId());
	
					GlobalVar.GlobalVars().error(error, 2L);
					GlobalVar.GlobalVars().action("hide_main_loader", 0L);
				}
			});
		}
	}
}
