/*
 * Row of promotion buttons loaded in pages of 10. load shows promotions already carried by a
 * RowPromotion row. Otherwise, when the adapter is still empty, it fetches the first page with the
 * main loader shown. update takes the selected position and, once the selection comes within 10
 * items of the adapter's end, fetches the next page. It then rebuilds the adapter from the
 * existing items without spacers plus the new ones, and adds one trailing spacer. The fullLoad and
 * isUpdating flags stop requests after a short page and prevent overlapping requests.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.Promotion;
import ag.a24h.api.models.system.WidthEmpty;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.util.Log;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class ButtonRow extends BaseRow {

    private  static final String TAG = ButtonRow.class.getName();

    public ButtonRow(HeaderItem headerItem, ObjectAdapter adapter, RowSetsDetail.Row row, int margin) {
        super( headerItem, adapter, row, margin);

        // Scaled geometry: top 393 + 97 + 16 = 506, width 64 + 100 = 164, height 122.
        top = (int) GlobalVar.scaleVal(393 + 97 + 16);
        width = (int) GlobalVar.scaleVal(64 + 100);
        height = (int) GlobalVar.scaleVal(122);
    }

    @Override
    public void update(long position) {
        // Guards in order: no row, every page already loaded, or a page request still in flight.
        if(row == null ) return;
        if(fullLoad) return;
        if(isUpdating) return;

        // Converts the given position to an adapter index; e.g. with 15 adapter entries and index
        // 6, 6 + 10 = 16 ≥ 15 starts a request.
        int newPosition = ((DataObjectAdapter) getAdapter()).getPosition(position);
        Log.i(TAG, "update: " +newPosition);
        // load the next page when the selection gets close to the end
        if(newPosition + 10 >= getAdapter().size() ) {
            isUpdating = true;
            // The offset size - 1 leaves out the trailing spacer, so it equals the count of real
            // items when this class filled the adapter.
            dataClient =  row.loadPromotion(getAdapter().size() - 1, 10, new RowSetsDetail.Row.RowPromotion.Loader() {
                @Override
                public void onLoad(RowSetsDetail.Row.RowPromotion<?> rowPromotions) {
                    // A null array ends paging; the row keeps the items it already shows.
                    if (rowPromotions.promotions == null) {
                        fullLoad = true;
                        isUpdating = false;
                        return;
                    }
                    // A page shorter than the requested 10 marks the row as fully loaded.
                    fullLoad =  rowPromotions.promotions.length < 10;
                    Log.i(TAG, "load:" + rowPromotions.promotions.length + " fullLoad: " + fullLoad);

                    ArrayList<DataObject> array = new ArrayList<>();

                    // Unwraps the current DataView entries to their objects and drops WidthEmpty
                    // spacers, so the old spacer does not end up in the middle of the list.
                    for (final DataObject object:  ((DataObjectAdapter) getAdapter()).getData())
                        if (object instanceof DataObjectAdapter.DataView && !(((DataObjectAdapter.DataView)object).object instanceof WidthEmpty))
                            array.add(((DataObjectAdapter.DataView)object).object);

                    array.addAll(Arrays.asList((DataObject[]) rowPromotions.promotions));
                    Log.i(TAG, "total: " +array.size());

                    ArrayList<DataObject> arrayEnd = new ArrayList<>();
                    arrayEnd.addAll(array);
                    arrayEnd.add(new WidthEmpty((int) -1, (int) GlobalVar.scaleVal(1280)));

                    ((DataObjectAdapter) getAdapter()).setDataIndex(arrayEnd.toArray(new DataObject[0]), ButtonRow.this);
                    ((DataObjectAdapter) getAdapter()).notifyChangedData();
                    isUpdating = false;
                }

                @Override
                public void onError(int code, Message message) {
                    // fullLoad stays false on error, so the next update near the end requests the
                    // same page again.
                    isUpdating = false;
                    GlobalVar.GlobalVars().error(message, 2);
                }
            });

        }
    }

    /**
     * Fills the adapter from an already loaded promotion set; the cast requires the array to be a
     * Promotion[].
     */
    public void load(RowSetsDetail.Row.RowPromotion<?> rowPromotion) {
        ArrayList<DataObject> array = new ArrayList<>(Arrays.asList((Promotion[]) rowPromotion.promotions));
        array.add(new WidthEmpty((int) -1, (int) GlobalVar.scaleVal(1280)));

        ((DataObjectAdapter) getAdapter()).setDataIndex(array.toArray(new DataObject[0]), this);
        Log.i(TAG, "Count:" + rowPromotion.promotions.length);
        Log.i(TAG, "arrayList Count:" + array.size());
    }

    @Override
    public void load() {
        // The first page is fetched only when the adapter is empty, so repeated load calls on a
        // filled row make no request.
        if (row instanceof RowSetsDetail.Row.RowPromotion) {
            load((RowSetsDetail.Row.RowPromotion) row);
        } else if (((DataObjectAdapter) getAdapter()).getData().length == 0) {
            GlobalVar.GlobalVars().action("show_main_loader", 0);
            // Offset 0 and page size 10, the same page size that update uses for later pages.
            row.loadPromotion(0, 10, new RowSetsDetail.Row.RowPromotion.Loader() {
                @Override
                public void onLoad(RowSetsDetail.Row.RowPromotion<?> rowPromotion) {
                    load(rowPromotion);
                    GlobalVar.GlobalVars().action("hide_main_loader", 0);
                }

                @Override
                public void onError(int code, Message message) {
                    GlobalVar.GlobalVars().error(message, 2);
                    GlobalVar.GlobalVars().action("hide_main_loader", 0);
                }
            });
        }
    }
}
