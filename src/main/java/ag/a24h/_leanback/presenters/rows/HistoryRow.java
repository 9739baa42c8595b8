/*
 * Row of viewing history items with horizontal card geometry. It loads from its constructor with
 * the main loader shown, and updateData reloads without the loader. An empty result removes the
 * row; otherwise the items are shown followed by a WidthEmpty spacer.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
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

public class HistoryRow extends BaseRow {
	
	private final static String TAG = ChannelRow.class.getName();
	
	public HistoryRow(HeaderItem headerItem, ObjectAdapter adapter, RowSetsDetail.Row row, int id) {
		super(headerItem, adapter, row, id);
		initProp();
		load();
	}
	
	protected void initProp() {
		top = GlobalVar.scaleVal( 489);
		percent = 0;
		width = GlobalVar.scaleVal(214);
		height = GlobalVar.scaleVal(122);
	}
	
	@Override
	public void load() {
		load(true, false);
	}
	
	/**
	 * A request is made only when there is a row model and the adapter is empty or a reload is
	 * forced. showLoader decides whether the main loader is shown and hidden around the request.
	 */
	public void load(boolean showLoader, boolean reload) {
		if (row != null &&
			( ((DataObjectAdapter) getAdapter()).getData().length == 0 || reload)
		) {
			if (showLoader)
				GlobalVar.GlobalVars().action("show_main_loader", 0L);
			
			row.loadHistory(new RowSetsDetail.Row.RowHistory.Loader() {
				@Override
				public void onLoad(RowSetsDetail.Row.RowHistory data) {
					// Null data, null histories or zero histories all remove the row.
					if (data == null || data.histories == null || data.histories.length == 0) {
						
						GlobalVar.GlobalVars().action("remove_row", getId());
						
					}else {
						List<DataObject> arrayList = new ArrayList(Arrays.asList(data.histories));
						
						Log.i(TAG, "load: " + data.histories.length);
						
						arrayList.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
						
						((DataObjectAdapter) getAdapter()).setDataIndex(arrayList.toArray(new DataObject[0]), HistoryRow.this);
					}
					
					if (showLoader)
						GlobalVar.GlobalVars().action("hide_main_loader", 0L);
				}
				
				@Override
				public void onError(int i, Message error) {

					GlobalVar.GlobalVars().error(error, 2L);
					
					// Only a load that showed the loader removes the row on error. A quiet reload
					// reports the error and keeps the current items.
					if (showLoader) {
						GlobalVar.GlobalVars().action("hide_main_loader", 0L);
						GlobalVar.GlobalVars().action("remove_row", getId());
					}
				}
			});
		}
	}

	@Override
	public void updateData() {
		super.updateData();
		load(false, true);
	}

	@Override
	protected boolean autLoad() {
		return true;
	}
}
