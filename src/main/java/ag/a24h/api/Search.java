package ag.a24h.api;

import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.util.Log;

import java.util.HashMap;

/**
 * Reports which search result the user opened (POST search/found), so the server can rank
 * results.
 */
public class Search {
    private final static String TAG = Search.class.getSimpleName();

    /** type is "channel", "content" or ""; loader may be null. */
    public static void found(String text, String type, String id, ResponseObject.LoaderAll loader) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("text", text == null ? "" : text);
        data.put("type", type == null ? "" : type);
        data.put("id", id);
        DataSource.post(new String[]{"search", "found"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                if (loader != null)
                    loader.onLoad(body);
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "found error: " + code);
                if (loader != null)
                    loader.onError(code, message);
            }
        }, data);
    }
}
