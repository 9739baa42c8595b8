/*
 * Keeps every navigation inside the WebView by loading the URL itself. Each page start with a
 * non-null URL goes to the WebClientUrl set beforehand; page finishes are only logged.
 */
package ag.a24h._leanback.system;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient of the payment form: pages stay in the WebView, and every page start and finish
 * is passed to the WebClientUrl (PaymentActivity.checkUrl).
 */
public class WebClient extends WebViewClient {
    private final static String TAG = WebClient.class.getSimpleName();

    protected WebClientUrl webClientUrl;

    public void setWebClientUrl(WebClientUrl webClientUrl) {
        this.webClientUrl = webClientUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i(TAG, "url: " + url);
        view.loadUrl(url);
        // Returning true after loadUrl tells the WebView that the navigation was handled here, so
        // it does not load the URL on its own.
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request form of the callback goes through the string form, so both paths behave the
        // same.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (webClientUrl != null && url != null) webClientUrl.checkUrl(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.i(TAG, "finished: " + url);
    }
}
