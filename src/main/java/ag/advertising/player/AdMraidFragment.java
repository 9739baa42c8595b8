/*
 * Shows an MRAID/HTML ad inside a WebView on top of the base ad-player fragment. newInstance packs
 * the media file, quick packets and allow flag into arguments that the base onCreate reads.
 * onCreateView inflates the layout, runs init, configures the WebView and starts playMRAID.
 * playMRAID loads the content at the media file's URL through XMLTransport, hands it to a
 * MraidWebInterface exposed to page scripts as "android", then loads the bundled advertising.html
 * asset. Payment and time controls stay hidden, and stop, pause and resume do nothing here.
 */
package ag.advertising.player;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.billing.QuickPackets;
import ag.advertising.MraidWebInterface;
import ag.advertising.models.XMLVastModels;
import ag.advertising.utils.XMLTransport;
import ag.common.data.ResponseObject;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class AdMraidFragment extends AdPlayerFragment {
    protected static final String TAG = "AdMraidFragment";

    private WebView webView;
    private MraidWebInterface mraidWeb;

    public AdMraidFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment with the given arguments.
     *
     * @param ad_url        media file to play
     * @param quick_packets packets offered for payment
     * @param allow_disable whether the ad may be disabled
     * @return A new instance of fragment AdMraidFragment.
     */
    public static AdMraidFragment newInstance(XMLVastModels.MediaFile ad_url, QuickPackets[] quick_packets, boolean allow_disable) {
        // The media file must be present in these arguments, because onCreateView immediately
        // reads mediaFile.getValue().
        AdMraidFragment fragment = new AdMraidFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_URL, ad_url);
        args.putSerializable(ARG_PACKETS, quick_packets);
        args.putBoolean(ARG_ALLOW_DISABLE, allow_disable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView =  inflater.inflate(R.layout.fragment_ad_mraid, container, false);
        // init must run first: it binds the payment button that disableControls in playMRAID uses,
        // and initWeb needs mMainView.
        init();
        initWeb();
        playMRAID();
        return mMainView;
    }

    /**
     * The base play(mediaFile) calls this after storing the new file, so playMRAID runs again with
     * a fresh interface and a new load.
     */
    @Override
    void play() {
        playMRAID();
    }

    @Override
    void stop() {
    }

    @Override
    void pause() {
    }

    @Override
    void resume() {
    }

    /**
     * JavaScript must be on for the page to reach the "android" interface; file access from pages
     * is off while content access stays on, and media may start without a user gesture.
     */
    private void initWeb() {


        webView = mMainView.findViewById(R.id.webView);
        webView.setWebChromeClient(new WebChromeClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        settings.setSupportZoom(true);
        webView.setBackgroundColor(getResources().getColor(R.color.activeColor));
        webView.setPadding(0,0,0,0);
        webView.setInitialScale(getScale());
    }

    /**
     * Returns a percent scale relative to a 1280-pixel-wide layout: width 1920 gives
     * (1920/1280)*100 = 150, and 1280 gives 100; without a WindowManager it returns 1280
     * unchanged.
     */
    private int getScale(){
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return 1280;
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        Log.i(TAG, "width:" + width);
        return (int)(((double)width/1280) * 100);
    }

    /**
     * Controls are hidden again right after the flag is stored, so the allow flag never reveals
     * them for this fragment.
     */
    @Override
    public void setAllowDisable(boolean allowDisable) {
        super.setAllowDisable(allowDisable);
        disableControls();
    }

    private void playMRAID() {
        disableControls();
        Uri htmlVideoUri = Uri.parse(mediaFile.getValue());
        mraidWeb = new MraidWebInterface(getContext(), htmlVideoUri.toString());
        // Registered before any page is loaded so scripts in advertising.html can see it on start.
        webView.addJavascriptInterface(mraidWeb, "android");
        webView.setBackgroundColor(0);
        // Focus is requested after a 100 ms delay so the WebView receives remote key input once it
        // is laid out.
        new Handler().postDelayed(() -> webView.requestFocus(), 100);
        // The request is asynchronous. The data is handed to the interface before the asset page
        // loads so the page can read it, and a failure only raises "ad_error" with value 0.
        XMLTransport.getInstance().api(htmlVideoUri.toString(), new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                mraidWeb.setData(data);
                webView.loadUrl("file:///android_asset/html/advertising.html");
            }

            @Override
            public void onError(int result, Message data) {
                action("ad_error", 0);
            }
        });
        Log.i(TAG, "htmlVideoUri:" + htmlVideoUri.toString());
    }


    @Override
    protected void onEvent(String act, long val, Intent i) {
        // Base handling runs first (stop, pause and time updates); this fragment adds the
        // skip-collection reply.
        super.onEvent(act, val, i);
        switch (act) {
            case "ad_skip_coll_start":
                action("ad_skip_coll", 0);
                break;
        }
    }
}
