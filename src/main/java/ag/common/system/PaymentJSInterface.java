/*
 * Bridge object exposed to JavaScript on a WebView payment page. Java sets paymentUrl for the page
 * to read, and the page's calls are logged and forwarded to the PaymentCard given at construction.
 */
package ag.common.system;

import android.util.Log;
import android.webkit.JavascriptInterface;

public class PaymentJSInterface {
    final private static String TAG = "PaymentJSInterface";
    private String paymentUrl;
    private PaymentCard context;

    public PaymentJSInterface(PaymentCard context) {
        this.context = context;
    }

    /**
     * The page sets this to true through setStart. Nothing here resets it.
     */
    public boolean isStart;

    public interface PaymentCard {
        void submit();

        void error();

        void data_load();

        void start();
        void success();

        void callReturn();
    }

    public void setPaymentUrl(String url) {
        this.paymentUrl = url;
    }

    @JavascriptInterface
    public void setStart() {
        isStart = true;
    }

    @JavascriptInterface
    public String getPaymentUrl() {
        return this.paymentUrl;
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so PaymentCard
     * implementations that touch views must post to the main thread.
     */
    @JavascriptInterface
    public void submit() {
        Log.i(TAG, "submit");
        this.context.submit();
    }

    @JavascriptInterface
    public void error() {
        Log.i(TAG, "error");
        this.context.error();
    }

    /**
     * The page's form_load call maps to data_load on the PaymentCard.
     */
    @JavascriptInterface
    public void form_load() {
        Log.i(TAG, "form_load");
        this.context.data_load();
    }

    @JavascriptInterface
    public void start() {
        Log.i(TAG, "start");
        this.context.start();
    }

    @JavascriptInterface
    public void success() {
        this.context.success();
    }

    @JavascriptInterface
    public void callReturn() {
        this.context.callReturn();
    }

    @JavascriptInterface
    public void log(String message) {
        Log.i(TAG, "JavaScript: " + message);
    }

    @JavascriptInterface
    public boolean postMessage (String str, String tracking_url) {
        // Only logs the message. It ignores tracking_url and always returns false.
        Log.i(TAG, "JavaScript: postMessage" + str);

        return false;
    }
}
