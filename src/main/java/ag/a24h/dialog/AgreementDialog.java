/*
 * Shows an agreement text fetched from a URL in a full-screen scrolling dialog, with either one
 * close button or back and accept buttons, depending on isAccepted. setUrl, setTitle and
 * setAccepted must be called before the first show, since onCreate reads them only once. A few
 * seconds after loading starts, scrollText moves the text one pixel per 50 ms tick. The D-pad up
 * and down keys change that movement through the shared dx, LineNumber and needScroll fields.
 * cancel records the cancel event and steps the metrics page back, while accept and close go
 * through dismiss.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.common.EventsActivity;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

public class AgreementDialog extends EventDialog {

    private static final String TAG = "AgreementDialog";
    private String Title = "";
    private String url;
    private TextView mTextAgreement;
    private ScrollView scrollContainer;
    /**
     * Current vertical scroll offset in pixels, passed straight to scrollContainer.scrollTo and
     * kept at 0 or above.
     */
    private int LineNumber = 0;
    protected boolean isAccepted = false;
    /**
     * Scroll direction: 1 moves down, -1 moves up, 0 stops the tick chain.
     */
    private int dx = 1;
    /**
     * Number of scrollText callbacks that are posted but have not yet run; above 5, scrollText
     * returns without scrolling or posting.
     */
    protected int needScroll = 0;

    public AgreementDialog(EventsActivity activity) {
        super(activity);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public void setAccepted(boolean accepted) {
        isAccepted = accepted;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_agreement);

        scrollContainer = findViewById(R.id.scrollContainer);
        mTextAgreement = findViewById(R.id.agreements);

        Metrics.pageIndex("agreement");
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }

        findViewById(R.id.settings_button).setOnClickListener(v -> cancel());
        // The single close button records success and dismisses instead of cancelling.
        findViewById(R.id.settings_button).setOnClickListener(v -> {
            Metrics.event("success", 0L);
            dismiss();
        });

        Log.i(TAG, "agreement: " + url);
        if (url != null && !url.isEmpty())
            loadText();

        TextView t = (TextView) findViewById(R.id.title);
        t.setText(Title);

        // Without isAccepted, only the single button is shown, and the method returns before the
        // back and accept listeners are set.
        if (!isAccepted) {
            findViewById(R.id.buttons).setVisibility(View.GONE);
            findViewById(R.id.settings_button).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_button).requestFocus();
            return;
        }

        findViewById(R.id.settings_button).setVisibility(View.GONE);
        findViewById(R.id.buttons).setVisibility(View.VISIBLE);

        findViewById(R.id.settings_back).setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && "agreement".equals(Metrics.getCurrentPage())) {
                Metrics.event("focus_cancel");
            }
        });

        findViewById(R.id.settings_back).setOnClickListener(v -> {
            cancel();
        });
        findViewById(R.id.settings_accept).setOnClickListener(v -> {
            dismiss();
        });

        findViewById(R.id.settings_accept).setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && "agreement".equals(Metrics.getCurrentPage())) {
                Metrics.event("focus_accept");
            }
        });

        findViewById(R.id.settings_accept).requestFocus();
    }

    private void loadText() {
        Log.i(TAG, "agreement: " + url);

        HTTPTransport request = new HTTPTransport();
        request.get(url, true, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String string) {
                // Trimming the text and then appending eight newlines leaves blank lines after it,
                // which raises the bottom scroll limit.
                string = string.trim() + "\n\n\n\n\n\n\n\n";
                mTextAgreement.setText(string);
            }

            @Override
            public void onError(int code, Message error) {
                // The error text replaces the agreement only when every level of the error object
                // is present; otherwise the view keeps its previous text.
                if (error != null && error.error != null && error.error.message != null)
                    mTextAgreement.setText(error.error.message);
            }
        });

        // Auto-scroll starts 5000 ms after the request, whether or not the text has arrived; dx
        // starts at 1, so it moves down.
        new Handler().postDelayed(this::scrollText, 5000);
    }

    private void scrollText() {
        Log.i(TAG, "needScroll: " + needScroll + " LineNumber: " + LineNumber + " textHeight: " + mTextAgreement.getHeight() + " scroll: " + scrollContainer.getScrollY() + " height: " + scrollContainer.getHeight());
        if (needScroll > 5) return;
        Log.i(TAG, "dx: " + dx);

        // The top scrim shows whenever the offset is above 0.
        findViewById(R.id.scrim_up).setVisibility(LineNumber == 0 ? View.GONE : View.VISIBLE);
        // scrim_down stays visible until the scroll offset reaches the bottom limit.
        findViewById(R.id.scrim_down).setVisibility(scrollContainer.getScrollY() < mTextAgreement.getHeight() - scrollContainer.getHeight() ? View.VISIBLE : View.GONE);

        if (dx > 0) {
            // The bottom limit is the text height minus the container height. For heights 1500 and
            // 600, the offset steps by one pixel up to 900; the next tick then sets dx to 0 and
            // the chain ends.
            if (scrollContainer.getScrollY() < mTextAgreement.getHeight() - scrollContainer.getHeight()) {
                LineNumber++;
                scrollContainer.scrollTo(0, LineNumber);
            } else dx = 0;
        }
        if (dx < 0) {

            LineNumber--;
            if (LineNumber < 0) LineNumber = 0;

            scrollContainer.scrollTo(0, LineNumber);
            if (LineNumber == 0)
                dx = 0;
        }
        // Another tick is posted only while moving and showing. A successful postDelayed counts it
        // in needScroll, and the callback uncounts it before recursing.
        if (dx != 0 && isShowing() && new Handler().postDelayed(() -> {
            needScroll--;
            scrollText();
        }, 50))
            needScroll++;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // Down while scrolling up only stops the scroll. Otherwise it calls scrollText at
                // once, so each press can add another 50 ms chain and speed up the scroll until
                // the needScroll cap stops new chains.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (dx < 0)
                        dx = 0;
                    else
                        dx = 1;

                    scrollText();

                    handled = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (dx > 0)
                        dx = 0;
                    else
                        dx = -1;

                    scrollText();
                    handled = true;
                    break;
            }
        }

        return handled || super.dispatchKeyEvent(event);
    }

    @Override
    public void cancel() {
        // The back key reaches this through Dialog's cancel as well, so the cancel event and
        // metrics backPage are recorded before closing on either path.
        Metrics.event("cancel", 0L);
        Metrics.backPage();
        super.cancel();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
