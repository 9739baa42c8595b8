/*
 * Row of branded promotion buttons with fixed scaled geometry. load shows the main loader and
 * requests the row's promotions in one call. On success it puts them into the adapter followed by
 * a wide empty spacer, then hides the loader. On failure it reports the error, hides the loader
 * and asks for this row to be removed.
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

public class BrandedButtonRow extends BaseRow {

    private  static final String TAG = ButtonRow.class.getName();

    public BrandedButtonRow(HeaderItem headerItem, ObjectAdapter adapter, RowSetsDetail.Row row, int margin) {
        super( headerItem, adapter, row, margin);

        // Geometry in design pixels scaled per screen: top 393 + 97 = 490, width 84 + 130 = 214,
        // height 122.
        top = (int) GlobalVar.scaleVal(393 + 97);
        width = (int) GlobalVar.scaleVal(84 + 130);
        height = (int) GlobalVar.scaleVal(122);
    }
    @Override
    public void load() {

        GlobalVar.GlobalVars().action("show_main_loader", 0);
        row.loadPromotion(new RowSetsDetail.Row.RowPromotion.Loader() {
            @Override
            public void onLoad(RowSetsDetail.Row.RowPromotion<?> rowPromotion) {

                // The cast requires the loaded promotions array to be a PromotionBrandedButton[];
                // any other array type throws ClassCastException here.
                ArrayList<DataObject> array = new ArrayList<>(Arrays.asList((RowSetsDetail.Row.PromotionBrandedButton[]) rowPromotion.promotions));
                // trailing spacer so the last item can scroll into place
                array.add(new WidthEmpty((int) -1, (int) GlobalVar.scaleVal(1280)));

                ((DataObjectAdapter) getAdapter()).setDataIndex(array.toArray(new DataObject[0]), BrandedButtonRow.this);
                Log.i(TAG, "Count:"+ getAdapter().size());
                Log.i(TAG, "arrayList Count:"+ array.size());
                GlobalVar.GlobalVars().action("hide_main_loader", 0);
            }
            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
                GlobalVar.GlobalVars().action("hide_main_loader", 0);
                // Removal is requested by this row's id, so a row whose load failed is dropped
                // instead of staying empty.
                GlobalVar.GlobalVars().action("remove_row", getId());
            }
        });
    }
}
