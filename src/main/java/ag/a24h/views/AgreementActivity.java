/*
 * Shows a text fetched over HTTP, either for the user to accept or only to read. onCreate picks
 * the layout from the "info" extra, wires whichever of the Back and OK buttons the layout has, and
 * starts loadText. The response body, or the error message, replaces the text when the request
 * answers. accept sets the login_next result and back sets RESULT_CANCELED, and the Back key does
 * the same as back. dispatchKeyEvent turns D-pad Up/Down into scrolling of the view chosen in
 * onCreate.
 */
package ag.a24h.views;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.counters.Metrics;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The user agreement before the phone entry (layout activity_agreement): the text of
 * Users.network.agreement (or of the extra "url"), "accept" returns login_next, Back returns
 * nothing. With the extra "info" the text is only shown (layout activity_info, one Back button).
 * Up / Down scroll the text.
 */
public class AgreementActivity extends EventsActivity {
    private final static String TAG = AgreementActivity.class.getSimpleName();

    protected TextView agreements;
    protected View scroll;
    protected boolean info = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        info = getIntent().getBooleanExtra("info", false);
        setContentView(info ? R.layout.activity_info : R.layout.activity_agreement);

        agreements = findViewById(R.id.agreements);
        scroll = findViewById(R.id.scrollContainer);
        if (!(scroll instanceof ScrollView) || agreements.getParent() != scroll) {
            // The text scrolls by itself when it is not inside the scroll container.
            agreements.setMovementMethod(new ScrollingMovementMethod());
            // scroll then points at the TextView itself, and dispatchKeyEvent compares against it
            // to work out its own scroll limit.
            scroll = agreements;
        }

        String title = getIntent().getStringExtra("title");
        // The two layouts give the title different ids.
        TextView titleView = findViewById(info ? R.id.title : R.id.mainTitle);
        if (titleView != null && title != null) titleView.setText(title);

        View back = findViewById(R.id.btnBack);
        if (back != null) back.setOnClickListener(v -> back());
        View ok = findViewById(R.id.btnOk);
        // When the layout has no OK button, the focus goes to Back instead.
        if (ok != null) {
            ok.setOnClickListener(v -> accept());
            ok.requestFocus();
        } else if (back != null) {
            back.requestFocus();
        }

        Metrics.page(info ? "info" : "agreement", 0L);
        loadText();
    }

    protected String url() {
        String url = getIntent().getStringExtra("url");
        // The "url" extra wins over the network agreement; with neither, url is null and loadText
        // does nothing.
        if (url == null && Users.network != null) url = Users.network.agreement;
        return url;
    }

    protected void loadText() {
        String url = url();
        Log.i(TAG, "agreement: " + url);
        // With no URL the text keeps whatever the layout defines.
        if (url == null || url.isEmpty()) return;
        new HTTPTransport().get(url, true, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                if (agreements != null) agreements.setText(body.trim());
            }

            @Override
            public void onError(int code, Message message) {
                // The error text replaces the agreement only when the error carries a message.
                if (agreements != null && message != null && message.getMessage() != null)
                    agreements.setText(message.getMessage());
            }
        });
    }

    protected void accept() {
        Metrics.event("click_accept", 0L);
        // The index of login_next is used as the result code.
        setResult(ActivityResult.login_next.index());
        finish();
    }

    protected void back() {
        Metrics.event("click_back", 0L);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The Back key goes through back(), so it also records the event and returns
        // RESULT_CANCELED.
        back();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && scroll != null) {
            // Each press moves a tenth of the screen height, e.g. 108 px on a 1080 px screen.
            int step = getResources().getDisplayMetrics().heightPixels / 10;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // The step is capped by the current offset so the view never scrolls above the
                    // top: at scrollY 50 it moves up only 50.
                    scroll.scrollBy(0, -Math.min(step, scroll.getScrollY()));
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // A ScrollView clamps its own scrolling, so no limit is computed for it.
                    int max = Integer.MAX_VALUE;
                    // For the self-scrolling TextView the limit is how much taller the text is
                    // than the view: a layout of 2000 with paddings of 20 and 20 in an 800-high
                    // view gives 1240. Before the text is laid out, the limit is 0 and nothing
                    // scrolls.
                    if (scroll == agreements)
                        max = agreements.getLayout() == null ? 0 : agreements.getLayout().getHeight()
                                + agreements.getTotalPaddingTop() + agreements.getTotalPaddingBottom()
                                - agreements.getHeight();
                    // The outer max(0, …) keeps Down from scrolling up when scrollY is already
                    // past the limit. Both keys are consumed even when nothing moves.
                    scroll.scrollBy(0, Math.max(0, Math.min(step, max - scroll.getScrollY())));
                    return true;
            }
        }
        // Key releases and all other keys get the default handling.
        return super.dispatchKeyEvent(event);
    }
}
