/*
 * Fills a leanback row with vertical collection promotions and ends it with a WidthEmpty spacer.
 * If the row model already is a promotion set, it is shown directly. Otherwise, when the adapter
 * is empty, promotions are requested with the main loader shown, and the row is removed when none
 * come back.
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

public class CollectionVerticalRow extends BaseRow {
	
	private final static String TAG = CollectionVerticalRow.class.getName();
	
	/**
	 * Card sizes go through GlobalVar.scaleVal so they follow the screen scale. Width ends as the
	 * scaled 312 because the second assignment replaces the first.
	 */
	public CollectionVerticalRow(HeaderItem headerItem, ObjectAdapter adapter, RowSetsDetail.Row row, int id) {
		super(headerItem, adapter, row, id);
		top = GlobalVar.scaleVal( 350);
		width = GlobalVar.scaleVal(152);
		width = GlobalVar.scaleVal(312);
		height = GlobalVar.scaleVal(588);
	}
	
	/**
	 * promCollect.promotions must really be a PromotionCollectionVertical array, or the cast
	 * throws ClassCastException. The promotions are copied into a list, and a scaled 1280-wide
	 * spacer is added before the list goes to setDataIndex. For three promotions, the list holds
	 * four entries.
	 */
	public void load(RowSetsDetail.Row.RowPromotion<?> promCollect) {

		RowSetsDetail.Row.PromotionCollectionVertical[] buf = (RowSetsDetail.Row.PromotionCollectionVertical[]) promCollect.promotions;
		List<DataObject> arrayList = new ArrayList(Arrays.asList(buf));
		
		Log.i(TAG, "load: " + arrayList.size());
		
		arrayList.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
		
		((DataObjectAdapter)getAdapter()).setDataIndex(arrayList.toArray(new DataObject[0]), this);

		Log.i(TAG, "Count:" + getAdapter().size());
		Log.i(TAG, "arrayList Count:" + arrayList.size());

	}
	
	@Override
	public void load() {
		
		// A row model that already carries its promotions is shown from that data, with no
		// request.
		if (row instanceof RowSetsDetail.Row.RowPromotion) {
			Log.i(TAG, "skip");
			load((RowSetsDetail.Row.RowPromotion)row);
		}else
		if (((DataObjectAdapter)getAdapter()).getData().length == 0) {
			GlobalVar.GlobalVars().action("show_main_loader", 0L);
			
			row.loadPromotion(new RowSetsDetail.Row.RowPromotion.Loader() {
				@Override
				public void onLoad(RowSetsDetail.Row.RowPromotion<?> data) {
					// A null or empty result asks for this row to be removed by its id. In both
					// cases the loader shown above is hidden.
					if (data.promotions == null ||
						data.promotions.length == 0)
						GlobalVar.GlobalVars().action("remove_row", getId());
					else
						load(data);
					GlobalVar.GlobalVars().action("hide_main_loader", 0L);
				}
				
				@Override
				public void onError(int errorCode, Message error) {
					// On failure the error is reported and the loader hidden, but the row stays.
					GlobalVar.GlobalVars().error(error, 2L);
					GlobalVar.GlobalVars().action("hide_main_loader", 0L);
				}
			});

		}
	}
}
