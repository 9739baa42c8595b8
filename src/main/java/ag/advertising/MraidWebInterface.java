package ag.advertising;

import ag.common.tools.GlobalVar;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * Bridge between the HTML/MRAID creative page (assets html/advertising.html, registered as
 * "android") and the app. The page reads the creative body (getData) and its address (getUrl),
 * and reports what happens through event(name, value), skip() and close(); these become actions
 * on the app's bus.
 */
public class MraidWebInterface {
    private static final String TAG = MraidWebInterface.class.getSimpleName();

    protected final Context context;
    protected final String url;
    protected String data = "";

    public MraidWebInterface(Context context, String url) {
        this.context = context;
        this.url = url == null ? "" : url;
    }

    public void setData(String data) {
        this.data = data == null ? "" : data;
    }

    @JavascriptInterface
    public String getData() {
        return data;
    }

    @JavascriptInterface
    public String getUrl() {
        return url;
    }

    /**
     * A named event of the creative, e.g. "ad_till_end" with the remaining milliseconds or
     * "ad_skip_coll_start"; the page calls it on its own thread, the bus delivers on the main one.
     */
    @JavascriptInterface
    public void event(String name, long value) {
        Log.i(TAG, "event: " + name + " " + value);
        if (name == null || name.isEmpty()) return;
        GlobalVar.GlobalVars().runAction(name, value, null);
    }

    @JavascriptInterface
    public void skip() {
        Log.i(TAG, "skip");
        GlobalVar.GlobalVars().runAction("ad_click", 0, null);
    }

    /**
     * The creative has ended.
     */
    @JavascriptInterface
    public void close() {
        Log.i(TAG, "close");
        GlobalVar.GlobalVars().runAction("ad_mraid_complete", 0, null);
    }

    @JavascriptInterface
    public void log(String message) {
        Log.i(TAG, "page: " + message);
    }
}
