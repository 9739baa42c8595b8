/*
 * Row of channels for a category, loaded in a single request started from the constructor. The
 * loaded channels are followed by a spacer whose type depends on showFirst: a wide WidthEmpty or a
 * tall HeightEmpty. loadDate records the last successful load. updateData reloads only when the
 * user's channel list was loaded later than that.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.system.HeightEmpty;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.api.v3.UsersChannel;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.util.Log;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class CategoryListRow extends BaseRow {

    private  static final String TAG = ChannelRow.class.getName();

    /**
     * Milliseconds of the last successful load; it stays 0 until then, which also blocks the
     * reload check in updateData.
     */
    protected long loadDate = 0;

    public  CategoryListRow(HeaderItem headerItem, ObjectAdapter adapter, RowSetsDetail.Row row, int margin) {
        super( headerItem, adapter, row, margin );
        // Geometry is set before load, and loading starts here at construction.
        initProp();
        load();
    }

    protected void initProp(){
        // Scaled geometry: top 393 + 81 = 474, width 116 + 36 = 152, height 82 + 4 = 86, with
        // percent 0.
        top = (int) GlobalVar.scaleVal(393 + 81);
        percent = 0;
        width = (int) GlobalVar.scaleVal(116 + 36);
        height = (int) GlobalVar.scaleVal(82 + 4);
    }


    @Override
    public void load() {
        if(row == null) return;
        // A row with id 0 makes no request and stays empty.
        if(row.getId() == 0) return;

        row.loadChannels(new RowSetsDetail.Row.RowChannels.Loader() {
            @Override
            public void onLoad(RowSetsDetail.Row.RowChannels rowChannels) {
                ArrayList<DataObject> array = new ArrayList<>(Arrays.asList(rowChannels.channels));
                Log.i(TAG, "load: " +rowChannels.channels.length);
                // With showFirst the spacer is 482 + 798 = 1280 scaled pixels wide, otherwise it
                // is 720 scaled pixels tall.
                if(showFirst)
                    array.add(new WidthEmpty((int) -1, (int) ((int) GlobalVar.scaleVal(482 + 798))));
                else
                    array.add(new HeightEmpty((int) -1, (int) GlobalVar.scaleVal(720)));
                ((DataObjectAdapter) getAdapter()).setDataIndex(array.toArray(new DataObject[0]), CategoryListRow.this);
                GlobalVar.GlobalVars().action("hide_main_loader", 0);
                // Set only on success; the error path leaves the previous time in place.
                loadDate = System.currentTimeMillis();
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
                GlobalVar.GlobalVars().action("hide_main_loader", 0);
            }
        });

    }

    @Override
    protected boolean autLoad() {
        return false;
    }

    @Override
    public void setData(DataObject[] objects)  {
        // Unlike the loader callback, setData always appends the wide spacer, whatever showFirst
        // is.
        ArrayList<DataObject> array = new ArrayList<>(Arrays.asList(objects));
        Log.i(TAG, "load: " +objects.length);
            array.add(new WidthEmpty((int) -1, (int) ((int) GlobalVar.scaleVal(482 + 798))));

        ((DataObjectAdapter) getAdapter()).setDataIndex(array.toArray(new DataObject[0]), this);
    }

    @Override
    public void updateData() {
        super.updateData();
        // reload when the user's channel list changed after the last load
        if(loadDate > 0 && UsersChannel.loadTime > 0 && UsersChannel.loadTime > loadDate)  load();
    }
}
