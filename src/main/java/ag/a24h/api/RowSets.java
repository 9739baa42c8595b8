package ag.a24h.api;

import ag.common.data.DataLongObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * A page of the home menu (row set) from GET rowsets. The rows of a page come from
 * rowsets/<id> (RowSetsDetail).
 */
public class RowSets extends DataLongObject {
    private final static String TAG = RowSets.class.getSimpleName();

    @SerializedName("title")
    public String title;
    /**
     * Page kind: "tvchannels", "tvchannels20", "tvchannels30", "search" or a row page.
     */
    @SerializedName("template")
    public String template;
    @SerializedName("icon")
    public String icon;
    @SerializedName("metrics")
    public String metricsName;

    /**
     * Menu icon of a row set (same id).
     */
    public static class RowSetsIcon extends DataLongObject {
        protected String image;

        public RowSetsIcon(String id, String image) {
            setId(id);
            this.image = image;
        }

        public String getImage() {
            return image;
        }
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(RowSets[] rowSets);
    }

    protected static RowSets[] rowSets = null;
    protected static RowSets currentRowSet = null;

    public static RowSets[] getRowSets() {
        return rowSets == null ? new RowSets[0] : rowSets;
    }

    public static RowSets getRowSet(long id) {
        for (RowSets rowSet : getRowSets())
            if (rowSet.getId() == id) return rowSet;
        return null;
    }

    public static RowSets getCurrentRowSet() {
        return currentRowSet;
    }

    public static long getCurrentRowSetID() {
        return currentRowSet == null ? 0 : currentRowSet.getId();
    }

    public static void setCurrentRowSet(RowSets rowSet) {
        Log.i(TAG, "setCurrentRowSet: " + (rowSet == null ? "null" : rowSet.getStringId()));
        currentRowSet = rowSet;
    }

    public static void setCurrentRowSet(long id) {
        setCurrentRowSet(getRowSet(id));
    }

    /**
     * Forgets the menu (a profile change loads it again).
     */
    public static void clear() {
        rowSets = null;
        currentRowSet = null;
    }

    /**
     * GET rowsets: the menu of the current profile. The first row set becomes current when none
     * is.
     */
    public static DataSource.dataClient load(final Loader loader) {
        return DataSource.call(new String[]{"rowsets"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                RowSets[] list;
                try {
                    list = new Gson().fromJson(body, RowSets[].class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                if (list == null) list = new RowSets[0];
                rowSets = list;
                if (currentRowSet != null) currentRowSet = getRowSet(currentRowSet.getId());
                if (currentRowSet == null && list.length > 0) currentRowSet = list[0];
                if (loader != null) loader.onLoad(list);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /**
     * GET rowsets/<id>: the rows of one row set.
     */
    public static DataSource.dataClient load(String id, final RowSetsDetail.Loader loader) {
        return DataSource.call(new String[]{"rowsets", id}, RowSetsDetail.loaderAll(loader), null);
    }

    /**
     * The rows of this row set.
     */
    public DataSource.dataClient load(final RowSetsDetail.Loader loader) {
        return load(getStringId(), loader);
    }

    /**
     * GET rowsets/<id>/search?text=: rows of search results for this (search) row set.
     */
    public DataSource.dataClient loadSearch(String text, final RowSetsDetail.Loader loader) {
        HashMap<String, String> params = new HashMap<>();
        params.put("text", text);
        return DataSource.call(new String[]{"rowsets", getStringId(), "search"}, RowSetsDetail.loaderAll(loader), params);
    }

    public RowSetsIcon getIcon() {
        return new RowSetsIcon(getStringId(), icon);
    }

    /**
     * Page name for the metrics.
     */
    public String metrics() {
        if (metricsName != null && !metricsName.isEmpty()) return metricsName;
        return template == null ? "" : template;
    }

    @Override
    public String toString() {
        return title == null ? "" : title;
    }
}
