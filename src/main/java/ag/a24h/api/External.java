/*
 * Asks the server which new content, row or row set an old id maps to, and hands the answer to a
 * Load callback. The three public entry points differ only in the kind segment of
 * external/<kind>/<id>; the private load performs the request.
 */
package ag.a24h.api;

import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * Maps an id of the old API (video, program, filter) to the new content, row or row set
 * (GET external/<kind>/<id>).
 */
public class External extends DataObject {
    private final static String TAG = External.class.getSimpleName();

    @SerializedName("content_id")
    public String content_id;
    @SerializedName("row_id")
    public String row_id;
    @SerializedName("rowset_id")
    public String rowset_id;

    public interface Load extends ResponseObject.LoaderResult {
        void onLoad(External external);
    }

    private static void load(String kind, String id, final Load loader) {
        DataSource.call(new String[]{"external", kind, id}, new Users.Parser<External>(External.class, loader) {
            @Override
            protected void onData(External data) {
                // A null body becomes an empty External, so onLoad never receives null, though all
                // three ids in it may be null.
                if (loader != null)
                    loader.onLoad(data == null ? new External() : data);
            }
        }, null);
    }

    public static void fromVideo(String id, Load loader) {
        load("video", id, loader);
    }

    public static void fromProgram(String id, Load loader) {
        load("program", id, loader);
    }

    public static void fromFilter(String id, Load loader) {
        load("filter", id, loader);
    }
}
