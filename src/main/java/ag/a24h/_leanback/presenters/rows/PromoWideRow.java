/*
 * A horizontal row of wide promotion cards that fills its adapter in pages of ten and always keeps
 * one WidthEmpty spacer as the last entry. load() either uses promotions already carried by the
 * row object or fetches the first page while the main loader is shown. update(index) fetches the
 * next page once the focused position comes within ten entries of the adapter's end. The inherited
 * flags fullLoad and isUpdating gate every request: fullLoad is set once a page comes back null or
 * shorter than ten, and isUpdating is set while a request is in flight.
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

public class PromoWideRow extends BaseRow {
    private static final String TAG = "PromoWideRow";

    public PromoWideRow(HeaderItem headerItem, ObjectAdapter adapter, final RowSetsDetail.Row row, int type) {
        super(headerItem, adapter,row,type);

        // Sizes are given in unscaled units and converted through GlobalVar.scaleVal, so the row
        // keeps its proportions across screen sizes.
        percent = 0;
        width = GlobalVar.scaleVal(816);
        height = GlobalVar.scaleVal(256);
        top = GlobalVar.scaleVal(225);
    }

    @Override
    public int getTop() {
        Log.i(TAG, "getTop:" + super.getTop());
        return super.getTop();
    }

    @Override
    public void update(long index) {
        // Each guard stops a request: no row to load from, every page already received, or a
        // request still pending, which prevents duplicate fetches during fast scrolling.
        if( row == null ) return;
        if( fullLoad ) return;
        if( isUpdating ) return;

        int id = ((DataObjectAdapter)getAdapter()).getPosition(index);
        Log.i( TAG, "update: "+ id);
        // Example: with 11 promotions plus the spacer the size is 12, so position 2 gives 12 >= 12
        // and starts a load, while position 1 gives 11 and does not.
        if(id + 10 >= getAdapter().size()) {
            isUpdating = true;
            // The offset is size - 1, which equals the number of promotions while the spacer is
            // present: 11 promotions plus the spacer request from offset 11.
            dataClient = row.loadPromotion(getAdapter().size() - 1, 10, new RowSetsDetail.Row.RowPromotion.Loader() {
                @Override
                public void onLoad(RowSetsDetail.Row.RowPromotion<?> load) {
                    // A null page marks the row complete without touching the adapter.
                    if (load.promotions == null) {
                        fullLoad = true;
                        isUpdating = false;
                        return;
                    }
                    // Exactly ten results leave fullLoad false, so another page may be requested;
                    // fewer than ten ends paging.
                    fullLoad = load.promotions.length < 10;
                    Log.i( TAG, "load:"+ load.promotions.length+" fullLoad: "+fullLoad);

                    // Keep the already loaded items, dropping the trailing spacer
                    ArrayList<DataObject> promotions = new ArrayList<>();
                    // Rebuilds the list from the adapter's DataView wrappers, dropping the old
                    // spacer so that only one is appended after the new page.
                    for (DataObject item : ((DataObjectAdapter)getAdapter()).getData()) {
                        if(!(item instanceof DataObjectAdapter.DataView)) continue;
                        DataObject object = ((DataObjectAdapter.DataView)item).object;
                        if(object instanceof WidthEmpty) continue;
                        promotions.add( object);
                    }
                    promotions.addAll(Arrays.asList((DataObject[]) load.promotions));
                    Log.i(TAG, "total: " + promotions.size());
                    promotions.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
                    ((DataObjectAdapter) getAdapter())
                            .setDataIndex(promotions.toArray(new DataObject[0]), PromoWideRow.this);
                    ((DataObjectAdapter) getAdapter()).notifyChangedData();
                    // Cleared only after the adapter is replaced and notified, so no second
                    // request can start while the list is being rebuilt.
                    isUpdating = false;
                }

                @Override
                public void onError(int id, Message message) {
                    // fullLoad stays unchanged on error, so a later update call can retry the same
                    // page.
                    isUpdating = false;
                    GlobalVar.GlobalVars().error( message, 2L);
                }
            });
        }
    }

    /**
     * An empty page asks for the row to be removed and then continues: no cards are added beyond
     * the spacer, and fullLoad becomes true because 0 < 10. A null page also asks for removal but
     * returns early.
     */
    protected void load(RowSetsDetail.Row.RowPromotion<?> load) {
        if(load.promotions == null || load.promotions.length == 0) {
            GlobalVar.GlobalVars().action("remove_row", getId());
            if(load.promotions == null) {
                fullLoad = true;
                return;
            }
        }


        // Only the PromoWide subtype fills the adapter; any other RowPromotion only updates
        // fullLoad.
        if( load instanceof RowSetsDetail.Row.RowPromotionPromoWide) {
            RowSetsDetail.Row.RowPromotionPromoWide promoWide = (RowSetsDetail.Row.RowPromotionPromoWide) load;
            ArrayList<DataObject> promotions = new ArrayList<>(Arrays.asList(promoWide.promotions));
            promotions.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
            ((DataObjectAdapter) getAdapter()).setDataIndex(promotions.toArray(new DataObject[0]),
                    PromoWideRow.this);
        }
        fullLoad = load.promotions.length < 10;
    }

    @Override
    public void load() {
        // When the row already holds its promotions they are used directly with no request;
        // otherwise the first page is fetched only while the adapter is empty, so repeated load()
        // calls do not refetch.
        if( row instanceof RowSetsDetail.Row.RowPromotion ) {
            load((RowSetsDetail.Row.RowPromotion<?>) row);
        }else
        if( ((DataObjectAdapter)getAdapter()).getData().length == 0 ) {
            // The main loader is hidden in both onLoad and onError, so a failed request does not
            // leave it on screen.
            GlobalVar.GlobalVars().action( "show_main_loader" , 0L);
            row.loadPromotion(0, 10, new RowSetsDetail.Row.RowPromotion.Loader() {
                @Override
                public void onLoad(RowSetsDetail.Row.RowPromotion<?> load) {
                    PromoWideRow.this.load(load);
                    GlobalVar.GlobalVars().action( "hide_main_loader" , 0L);
                }

                @Override
                public void onError(int id, Message message) {
                    GlobalVar.GlobalVars().error( message, 2L);
                    GlobalVar.GlobalVars().action( "hide_main_loader" , 0L);
                }
            });
        }
    }

}
