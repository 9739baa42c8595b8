/*
 * Supplies a Leanback row with DataObject items held in a plain array, with stable ids taken from
 * each item's getId. Callers either replace the whole array through setData or first wrap raw
 * items with setDataIndex or setDataIndexIndex. Those build DataView entries that record position,
 * row and base row. Every replacement notifies observers, and setData also blocks key events
 * briefly around the change.
 */
package ag.common.data;

import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.models.Promotion;
import ag.a24h.api.models.contents.Content;
import ag.common.tools.WinTools;

import android.os.Handler;
import android.util.Log;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

public class DataObjectAdapter extends ObjectAdapter {
    private final String TAG = DataObjectAdapter.class.getSimpleName();
    private DataObject[] mItems = new DataObject[0];
    private final DataSource.dataClient dataClient = null;
    protected DataObject current;
    /**
     * Wraps an item with its index in the array and its row number; the id field is filled by
     * setDataIndexIndex and is what getId returns.
     */
    public static class DataView extends DataLongObject{
        public final int position;
        public int row;
        public long id;
        @Override
        public long getId() {
            return id;
        }
        public DataObject object;
        public DataView(int position, int row, DataObject object, BaseRow baseRow){
            this.position = position;
            this.object = object;
            this.row = row;
            this.baseRow = baseRow;

            // Content and Promotion items with a library id of 0 take the library id of the row
            // they are shown in; this changes the wrapped object itself.
            if(object instanceof Content && baseRow!=null && baseRow.getRow()!=null) {
                if(((Content) object).library_id==0)
                    ((Content) object).library_id = baseRow.getRow().library_id;
            }
            if(object instanceof Promotion && baseRow!=null && baseRow.getRow()!=null){
                if(((Promotion)object).library_id==0)
                    ((Promotion) object).library_id = baseRow.getRow().library_id;
            }
        }
        private BaseRow baseRow;
        public void setBaseRow(BaseRow baseRow){
            this.baseRow = baseRow;
        }
        public BaseRow getBaseRow(){
            return baseRow;
        }

    }

    public DataObjectAdapter() {
        super();
        setHasStableIds(true);
    }
    public DataObjectAdapter(Presenter presenter) {
        super(presenter);
        setHasStableIds(true);
    }

    public DataObjectAdapter(PresenterSelector presenterSelector) {
        super(presenterSelector);
        setHasStableIds(true);
    }

    /**
     * Uses an empty array rather than null, so size and get keep working.
     */
    public void clear(){
        mItems = new DataObject[0];
        notifyChangedData();
    }

    /**
     * Returns the live array; changes made to it by callers send no notification.
     */
    public DataObject[] all(){
        return mItems;
    }

    /**
     * Positions outside the array, and entries that are not DataObjects, give -1.
     */
    @Override
    public long getId(int position) {
        Object o = get(position);
        if(o!=null && o instanceof DataObject){
            return ((DataObject)o).getId();
        }else return -1L;
    }

    /**
     * Linear search that returns the index of the first item with that id, or -1 when none
     * matches.
     */
    public int getPosition(long id){

        int ret = -1;
        int idx = 0;
        
        if(mItems!=null) {
            for (DataObject o : mItems) {
                if (o.getId() == id) {
                    ret = idx;
                    break;
                }
                idx++;
            }
        }
        return ret;
    }

    @Override
    public int size() {  return mItems==null?0:mItems.length; }
    @Override
    public Object get(int position) {
        // Out-of-range positions give null rather than an exception.
        return mItems!=null &&position>=0&& position < mItems.length?mItems[position]:null;
    }

    public void setDataIndex( DataObject[] data){
        setDataIndex(data, null);
    }
    public void setDataIndex( DataObject[] data, BaseRow baseRow){
        setDataIndexIndex(0,data, baseRow);
    }

    public void setDataIndexIndex(int idx, DataObject[] data) {
        setDataIndexIndex(idx,data,null);
    }

    /**
     * Each item becomes a DataView at its array index, with idx recorded as the row and the item's
     * own id copied in; null data leaves the adapter unchanged. Example: three items with idx 2
     * give DataViews at positions 0, 1 and 2, all with row 2.
     */
    public void setDataIndexIndex(int idx, DataObject[] data, BaseRow baseRow){
        if(data==null) return;
        DataView[] newData = new DataView[data.length];
        int i = 0;
        for (DataObject d : data){
            newData[i] = new DataView(i,idx,d,baseRow);
            newData[i].id = d.getId();
            i++;
        }
        setData(newData);
    }

    public void setCurrent(DataObject object){
        current = object;
    }

    public DataObject getCurrent(){
        return current;
    }


    public void setData( DataObject[] data) {
        mItems = data;
        try {
            // Key events are blocked while observers rebuild views and released 100 ms later on
            // this thread's Looper, even when notification fails; the calling thread therefore
            // needs a Looper, normally the main thread.
            WinTools.blockKeyEvents(true);
            notifyChanged();
        }catch (IllegalStateException e){
            e.printStackTrace();
        }finally {
            new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 100);
        }

        notifyChangedData();
    }

    public void setData() {
        setData(mItems);
    }

    public void add(DataObject data){
        // Grows the array by one: with three items, a length-4 array receives copies of indices 0
        // to 2 and the new item at 3, because size() still reads the old array.
        DataObject[] newData = new DataObject[size()+1];

        if(mItems!=null && size()>0) System.arraycopy(mItems, 0, newData, 0, size());
        newData[size()]=data;
        mItems = newData;
        notifyChanged();
    }

    public void notifyChangedData() {
        try{
        notifyChanged();
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    public DataObject[] getData(){
        return mItems;
    }


    /**
     * Only logs the concrete class name; subclasses can override it to refresh their data.
     */
    public void update(){
        Log.i(TAG,"update:"+getClass().getName());
    }
}
