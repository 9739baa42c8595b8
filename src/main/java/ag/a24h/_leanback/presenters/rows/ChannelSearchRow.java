/*
 * Row of channels that match a search text, loaded once from the constructor. The text is fixed at
 * construction and passed to the row's search request. On success the matching channels are
 * followed by a 1280-pixel spacer; the error callback does nothing, so the row keeps its current
 * content.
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

public class ChannelSearchRow extends BaseRow {

    private  static final String TAG = CollectionVerticalRow.class.getName();

    protected  final String searchText;

    public  ChannelSearchRow(String searchText, HeaderItem headerItem, ObjectAdapter adapter, RowSetsDetail.Row row, int margin) {
        super( headerItem, adapter, row, margin);
        this.searchText = searchText;
        Log.i(TAG, "create = searchText:"+ searchText);

        top = (int) GlobalVar.scaleVal(106);
        top = (int) GlobalVar.scaleVal(43);
        // Only the last of these assignments takes effect: top ends at 393 + 81 = 474 scaled
        // pixels, matching ChannelRow's geometry.
        top = (int) GlobalVar.scaleVal(393 + 81);
        percent = 0;
        width = (int) GlobalVar.scaleVal(116 + 36);
        height = (int) GlobalVar.scaleVal(82 + 4);
        // load runs after searchText is assigned, since the request reads it.
        load();
    }

    @Override
    public void load() {

        Log.i(TAG, "searchText:"+ searchText);
        row.loadSearchChannels(searchText, new RowSetsDetail.Row.RowChannels.Loader() {
            @Override
            public void onLoad(RowSetsDetail.Row.RowChannels rowChannels) {
                // The adapter's data is replaced with this result, not appended to, so each load
                // shows only the latest matches.
                ArrayList<DataObject> array = new ArrayList<>(Arrays.asList(rowChannels.channels));
                array.add(new WidthEmpty((int) -1, (int) (int) GlobalVar.scaleVal(1280)));

                ((DataObjectAdapter) getAdapter()).setDataIndex(array.toArray(new DataObject[0]), ChannelSearchRow.this);

            }

            @Override
            public void onError(int code, Message message) {}
        });
    }

    @Override
    protected boolean autLoad() {
        return false;
    }

}
