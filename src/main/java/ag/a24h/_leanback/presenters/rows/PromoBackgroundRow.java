/*
 * Background promotion row that shows a single PromotionBackground item over a large scaled area.
 * It loads from its constructor, requesting promotions only while the adapter is empty, and
 * removes itself when the response holds none.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.util.Log;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

import java.util.ArrayList;
import java.util.List;

public class PromoBackgroundRow extends BaseRow {
	
	private final static String TAG = ButtonRow.class.getName();

	public PromoBackgroundRow(HeaderItem headerItem, ObjectAdapter adapter, RowSetsDetail.Row row, int id) {
		// Final geometry is a scaled top of 265, left 0, and a scaled area of 2600 by 1440.
		super(headerItem, adapter, row, id);
		top = GlobalVar.scaleVal( 0);
		left = 0;
		top = GlobalVar.scaleVal( 265);
		width = GlobalVar.scaleVal(2600);
		height = GlobalVar.scaleVal(1440);
		
		load();
	}
	
	@Override
	public void load() {
		if (((DataObjectAdapter)getAdapter()).getData().length == 0) {
			GlobalVar.GlobalVars().action("show_main_loader", 0L);
			
			row.loadPromotion(new RowSetsDetail.Row.RowPromotion.Loader() {
				@Override
				public void onLoad(RowSetsDetail.Row.RowPromotion<?> data) {
					if (data.promotions.length > 0) {
						// Only the first promotion is used, and only if it is a
						// PromotionBackground. Any other type leaves the adapter unchanged but
						// keeps the row. Extra promotions are ignored.
						if (data.promotions[0] instanceof RowSetsDetail.Row.PromotionBackground) {
							RowSetsDetail.Row.PromotionBackground buf = (RowSetsDetail.Row.PromotionBackground)
								data.promotions[0];
							
							List<RowSetsDetail.Row.PromotionBackground> arrayList = new ArrayList();
							
							arrayList.add(buf);
							
							((DataObjectAdapter)getAdapter()).setDataIndex((DataObject[]) arrayList.toArray(
								new RowSetsDetail.Row.PromotionBackground[0]), PromoBackgroundRow.this);
							
							Log.i(TAG, "Count:" + getAdapter().size());
							
							Log.i(TAG, "arrayList Count:" + arrayList.size());
						}
					}
					else
						GlobalVar.GlobalVars().action("remove_row", getId());
					
					GlobalVar.GlobalVars().action("hide_main_loader", 0L);
				}
				
				@Override
				public void onError(int i, Message error) {
	
					// On error the row stays and only the loader is hidden.
					GlobalVar.GlobalVars().error(error, 2L);
					
					GlobalVar.GlobalVars().action("hide_main_loader", 0L);
				}
			});
		}
	}
	
	@Override
	protected boolean autLoad() {
		return false;
	}
	
}
