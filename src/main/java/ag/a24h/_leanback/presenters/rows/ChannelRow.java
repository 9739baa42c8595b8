/*
 * Row of channels paged in groups of 10, built either around an adapter that already holds data or
 * from a row description. load(boolean) uses channels delivered with a RowChannels row unless a
 * reload is forced. Otherwise it fetches the first page when the adapter is empty or a reload is
 * asked for. update fetches further pages as the selection nears the end and rebuilds the adapter
 * from the existing items without spacers, the new channels and one trailing spacer. An empty or
 * failed first load requests removal of the row, and loadDate and UsersChannel.loadTime decide
 * when updateDataIfNeed reloads.
 */
package ag.a24h._leanback.presenters.rows;

import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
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

public class ChannelRow extends BaseRow {

    private  static final String TAG = ChannelRow.class.getName();

    /**
     * Time of the last load in milliseconds; 0 means never loaded and turns off the check in
     * updateDataIfNeed.
     */
    protected long loadDate = 0;

    /**
     * Wraps an adapter that already holds data: it must be a DataObjectAdapter whose data array is
     * a DataView[], and each view is pointed at this row.
     */
    public ChannelRow(ObjectAdapter adapter, RowSetsDetail.Row row) {
        super( adapter);

        initProp();
        // row is assigned here because this super constructor takes only the adapter.
        this.row = row;

        DataObjectAdapter.DataView[] data = (DataObjectAdapter.DataView[]) ((DataObjectAdapter) adapter).getData();
        if (data != null)
            for (DataObjectAdapter.DataView view : data)
                view.setBaseRow(this);

    }

    public  ChannelRow(HeaderItem headerItem, ObjectAdapter adapter, RowSetsDetail.Row row, int margin) {
        super( headerItem, adapter, row, margin );
        initProp();
    }

    protected void initProp(){
        // Scaled geometry: top 474, width 152, height 86, with percent 0.
        top = (int) GlobalVar.scaleVal(393 + 81);
        percent = 0;
        width = (int) GlobalVar.scaleVal(116 + 36);
        height = (int) GlobalVar.scaleVal(82 + 4);
    }

    @Override
    public void update(long position) {
        if(row == null ) return;
        if(fullLoad) return;
        if(isUpdating) return;

        // E.g. with 12 adapter entries, index 2 gives 2 + 10 = 12 ≥ 12 and starts a request.
        int newPosition = ((DataObjectAdapter) getAdapter()).getPosition(position);
        // load the next page when the selection gets close to the end
        if(newPosition + 10 >= getAdapter().size() ) {
            Log.i(TAG, "update: " + newPosition);
            isUpdating = true;
            // The offset size - 1 leaves out the trailing spacer when this class filled the
            // adapter.
            dataClient = row.loadChannels(getAdapter().size() - 1, 10, new RowSetsDetail.Row.RowChannels.Loader() {
                @Override
                public void onLoad(RowSetsDetail.Row.RowChannels rowChannels) {
                    // A null page ends paging and also requests removal of the whole row.
                    if(rowChannels.channels == null) {
                        fullLoad = true;
                        isUpdating = false;
                        GlobalVar.GlobalVars().action("remove_row", ChannelRow.this.getId());
                        return;
                    }

                    // A page shorter than 10 marks the row as fully loaded.
                    fullLoad = rowChannels.channels.length < 10;
                    Log.i(TAG, "load:" + rowChannels.channels.length + " fullLoad: " + fullLoad);

                    ArrayList<DataObject> array = new ArrayList<>();

                    // Rebuilds from the unwrapped current objects without WidthEmpty spacers, so
                    // exactly one spacer ends the new list.
                    for (final DataObject object : ((DataObjectAdapter) getAdapter()).getData())
                        if (object instanceof DataObjectAdapter.DataView && !(((DataObjectAdapter.DataView) object).object instanceof WidthEmpty))
                            array.add(((DataObjectAdapter.DataView) object).object);

                    array.addAll(Arrays.asList(rowChannels.channels));
                    Log.i(TAG, "total: " + array.size());

                    ArrayList<DataObject> arrayEnd = new ArrayList<>();
                    arrayEnd.addAll(array);
                    arrayEnd.add(new WidthEmpty((int) -1, (int) GlobalVar.scaleVal(1280)));

                    ((DataObjectAdapter) getAdapter()).setDataIndex(arrayEnd.toArray(new DataObject[0]), ChannelRow.this);
                    ((DataObjectAdapter) getAdapter()).notifyChangedData();
                    isUpdating = false;
                }

                @Override
                public void onError(int code, Message message) {
                    // fullLoad stays false on error, so a later update near the end requests the
                    // same page again.
                    isUpdating = false;
                    GlobalVar.GlobalVars().error(message, 2);
                }
            });

        }

    }

    /**
     * Shared by both load paths: a null or empty list requests removal and stops paging; otherwise
     * the channels plus a 1280-pixel spacer fill the adapter, and fixPosition runs after the data
     * is set.
     */
    public void load(RowSetsDetail.Row.RowChannels rowChannels)  {
        if(rowChannels.channels == null || rowChannels.channels.length == 0) {
            GlobalVar.GlobalVars().action("remove_row", getId());
            Log.i(TAG, "remove_row: " + getId());
            fullLoad = true;

            return;
        }

        ArrayList<DataObject> array = new ArrayList<>(Arrays.asList(rowChannels.channels));

        Log.i(TAG, "load: " +rowChannels.channels.length);
        // A first batch shorter than 10 already counts as complete, so update will not request
        // more.
        fullLoad = rowChannels.channels.length < 10;

        array.add(new WidthEmpty((int) -1, (int) GlobalVar.scaleVal(1280)));

        ((DataObjectAdapter) getAdapter()).setDataIndex(array.toArray(new DataObject[0]), this);
        fixPosition();
    }


    @Override
    public void load() {
        load(false);
    }


    public void load(boolean reload) {
        if(row == null) return;
        // channels already delivered with the row are used unless a reload is forced
        if(row instanceof RowSetsDetail.Row.RowChannels) {
            RowSetsDetail.Row.RowChannels rowChannels = (RowSetsDetail.Row.RowChannels) row;
            if(rowChannels.channels != null && rowChannels.channels.length > 0 && !reload) {
                Log.i(TAG, "skip");
                // This counts as a load for updateDataIfNeed even though no request is made.
                loadDate = System.currentTimeMillis();
                load(rowChannels);
                return;
            }
        }

        // Without reload, an adapter that already has data is left as it is.
        if(((DataObjectAdapter) getAdapter()).getData().length == 0 || reload ) {
            GlobalVar.GlobalVars().action("show_main_loader", 0);
            dataClient =  row.loadChannels(0, 10, new RowSetsDetail.Row.RowChannels.Loader() {
                @Override
                public void onLoad(RowSetsDetail.Row.RowChannels rowChannels) {
                    loadDate = System.currentTimeMillis();
                    load(rowChannels);
                    GlobalVar.GlobalVars().action("hide_main_loader", 0);
                }

                @Override
                public void onError(int code, Message message) {
                    // A failed first load marks the row complete and requests its removal, whereas
                    // a failed later page only reports the error.
                    fullLoad = true;
                    GlobalVar.GlobalVars().action("remove_row",  getId());
                    GlobalVar.GlobalVars().error(message, 2);
                    GlobalVar.GlobalVars().action("hide_main_loader", 0);
                }
            });
        }
    }

    @Override
    public void setData(DataObject[] objects)  {
        // setData appends the spacer only when showFirst is set.
        ArrayList<DataObject> array = new ArrayList<>(Arrays.asList(objects));
        Log.i(TAG, "load: " +objects.length);
        if(showFirst)
            array.add(new WidthEmpty((int) -1, (int) ((int) GlobalVar.scaleVal(482 + 798))));

        ((DataObjectAdapter) getAdapter()).setDataIndex(array.toArray(new DataObject[0]), this);
    }


    @Override
    public void updateData() {
        // updateData forces a reload after the base update, unlike the time check in
        // updateDataIfNeed.
        super.updateData();
        load(true);
    }

    @Override
    public void updateDataIfNeed() {
        // Reloads only when both times are set and the user's channel list is newer than the last
        // load. This path forces a reload.
        if(loadDate > 0 && UsersChannel.loadTime > 0 && UsersChannel.loadTime > loadDate)  load(true);
    }


    @Override
    protected boolean autLoad() {
        return false;
    }
}
