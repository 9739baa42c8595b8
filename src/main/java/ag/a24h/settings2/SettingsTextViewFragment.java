/*
 * Shows a text document fetched from the URL passed in the "url" argument, starts scrolling it
 * slowly after a pause, and lets up and down keys stop or reverse the scroll. The text goes into
 * one TextView inside a ScrollView. scrollText moves it one pixel per call and reschedules itself
 * while dx is non-zero. The OK button closes the activity.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.common.Base24hFragment;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class SettingsTextViewFragment extends Base24hFragment   {
    private static final String TAG = "SettingsTextViewFragment";

    /**
     * A null or missing argument becomes empty, and nothing is fetched for an empty URL.
     */
    String url = null;
    private ScrollView scrollContainer;
    private TextView mTextAgreement;
    /**
     * Holds the current vertical scroll offset in pixels, which is passed to scrollTo; each scroll
     * step changes it by one.
     */
    private int LineNumber = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(ag.a24h.R.layout.fragment_settings_text_view, container, false);

        init();
        scrollContainer = mMainView.findViewById(ag.a24h.R.id.scrollContainer);
        if (getArguments()!=null) {
            url = getArguments().getString("url");
        }
        if (url == null || url.isEmpty())
            url = "";
        Log.i(TAG, "url:"+url);
        mTextAgreement = mMainView.findViewById(ag.a24h.R.id.agreements);
        if (url!=null && !url.isEmpty()) {
            new HTTPTransport()
                    .get(url, true, new ResponseObject.LoaderAll() {
                        @Override
                        public void onLoad(String text) {
                            // Text with bare CR line breaks is converted to CRLF
                            String[] lines = text.split("\r", -1);
                            String[] lines1 = text.split("\n", -1);
                            // Bare CR text such as "a\rb\rc" splits into 3 on CR and 1 on LF, so
                            // it is converted. "a\r\nb" splits into 2 both ways and is left
                            // unchanged.
                            if (lines.length > lines1.length) {
                                text = text.replace("\r", "\r\n");
                            }
                            final String string = text.trim();
                            mTextAgreement.setText(string);
                        }
                        @Override
                        public void onError(int code, Message message) {
                            // The error text replaces the view's text only when the full nested
                            // message is present.
                            if (message != null && message.error != null && message.error.message != null) {
                                mTextAgreement.setText(message.error.message);
                            }
                        }
                    });
        }
        // Automatic scrolling starts five seconds after the view is created, whether or not the
        // text has loaded.
        handler.postDelayed(this::scrollText, 5000);
        mMainView.findViewById(ag.a24h.R.id.settings_ok).setOnClickListener(view -> {
            Metrics.event("click_ok", 0);
            if (getActivity()!=null)
                getActivity().finish();
        });
        // The OK button takes focus so that it can be pressed at once; dispatchKeyEvent handles up
        // and down.
        mMainView.findViewById(ag.a24h.R.id.settings_ok).requestFocus();
        return mMainView;
    }

    /**
     * Scroll direction: 1 moves down, -1 moves up, and 0 stops the loop.
     */
    private int dx = 1;

    private final Handler handler = new Handler();

    private void scrollText() {
        handler.removeCallbacksAndMessages(null);
        if (dx>0) {
            // Downward scrolling stops once the scroll position reaches the text view's height or
            // can move no further.
            if (scrollContainer.getScrollY() < mTextAgreement.getHeight()) {
                LineNumber += 1;
                scrollContainer.scrollTo(0, LineNumber);
                if (scrollContainer.getScrollY() < LineNumber) {
                    LineNumber = scrollContainer.getScrollY();
                    dx = 0;
                }
            } else {
                dx = 0;
            }
        }
        if (dx<0) {
            LineNumber -= 1;
            // The offset is clamped at zero, and scrolling stops at the top.
            if (LineNumber<0) LineNumber=0;
            scrollContainer.scrollTo(0, LineNumber);
            if (LineNumber==0)
                dx = 0;
        }

        // At 50 ms per one-pixel step, the text moves about 20 pixels per second.
        if (dx!=0)
            handler.postDelayed(this::scrollText, 50);
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            final int kcode = event.getKeyCode();

            switch (kcode) {
                // Up while scrolling down only stops the scroll; a second up press starts
                // scrolling upward.
                case KeyEvent.KEYCODE_DPAD_UP:
                    ret = true;
                    if (dx>0)
                        dx = 0;
                    else
                        dx = -1;
                    scrollText();
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    ret = true;
                    // Down mirrors up: it stops an upward scroll, and otherwise starts or keeps
                    // scrolling down.
                    if (dx<0) dx = 0; else dx = 1;
                    scrollText();
                    break;
            }
        }
        // Up and down are consumed here, and every other key goes to the base class.
        if (ret || super.dispatchKeyEvent(event))
            return true;
        return false;
    }

}
