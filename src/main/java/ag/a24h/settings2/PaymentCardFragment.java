/*
 * Runs a card payment inside a WebView and turns the outcome into an on-screen result and an
 * activity result. onCreateView reads the price and pay forms from the launching intent and, when
 * a user with accounts is present, calls startPayment. startPayment loads a local payment page,
 * registers a JavaScript bridge under the name android, and asks the first account for pay info;
 * the returned URL is either loaded directly on mobile builds or handed to the page, whose
 * startPayment script is retried until the bridge reports it has started. Outcomes arrive through
 * bridge callbacks such as submit, error, success and callReturn, and through URL patterns that
 * checkUrl matches on each navigation. Success paths poll the transaction through payStatus, and
 * payOk then subscribes the user to the packets passed in the intent. The back key and the cancel
 * button both go through exit, which asks for confirmation only while a packet is being bought and
 * the payment is unfinished.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayForms;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.Subscription;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.common.data.DataObject;
import ag.common.system.PaymentJSInterface;
import ag.common.tools.GlobalVar;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.dmoral.toasty.Toasty;

/**
 * This fragment is for card payment
 * Works on the basis of a web page
 * displays a web page with a payment form
 *
 */

public class PaymentCardFragment extends Base24hFragment  implements PaymentJSInterface.PaymentCard {
    private final static String TAG = "PaymentCardFragment";
    /**
     * Hosts the payment page; it is hidden once an error or a success result is shown.
     */
    private WebView wb;
    /**
     * Bridge exposed to page scripts; a new one is created on every startPayment, and its isStart
     * flag ends the jsStartPayment retry loop.
     */
    private PaymentJSInterface paymentJSInterface;
    private ProgressBar progressBar;
    private TextView mMessage;
    /**
     * Pay form descriptor from the intent; startPayment is reached from onCreateView only when it
     * is non-null, and a restart from the error dialog reuses it.
     */
    private PayForms payForms;
    /**
     * Sent to loadPayInfo; set in onCreateView, where the save_bank_card boolean resource is the
     * last value assigned to it.
     */
    private boolean isSavedCard;

    /**
     * Chooses which metric submit logs; reset to false each time new pay info arrives.
     */
    private boolean transactionSubmit = false;
    /**
     * Set by payOk; once true, exit finishes the activity without a confirmation.
     */
    private boolean paymentComplete = false;

    public void setTransactionSubmit(boolean transactionSubmit) {
        this.transactionSubmit = transactionSubmit;
    }

    /**
     * Transaction from the latest pay info; null until the first loadPayInfo response, and while
     * null the success paths call payOk directly instead of polling payStatus.
     */
    protected Users.Account.Transaction transaction;
    /**
     * Amount from the intent, rounded to two decimals in onCreateView and shown in the success
     * message.
     */
    protected float price = 0;
    /**
     * True while the exit confirmation is open, so a further back press goes to the base class
     * instead of opening another dialog.
     */
    private boolean showExit = false;
    /**
     * Makes transaction_add_char fire at most once, on the first key press after a transaction
     * exists.
     */
    private boolean addChar = false;

    @Override
    public void start() {

    }

    /**
     * Called by the page through the bridge when the form is submitted; bridge calls do not arrive
     * on the UI thread, so the spinner is shown through runOnUiThread and hidden again after five
     * seconds.
     */
    @Override
    public void submit() {
        if (transactionSubmit) {
            Metrics.event("transaction_submit_double", transaction.getId());
        } else {
            Metrics.event("transaction_submit", transaction.getId());
        }
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            progressBar.setVisibility(View.VISIBLE);
            new Handler().postDelayed(() -> progressBar.setVisibility(View.GONE), 5000);
        });
    }

    /**
     * Bridge error callback: hides the spinner and shows the error view, then opens a dialog where
     * a which value of 0 restarts the whole payment through startPayment and any other value only
     * logs the cancel.
     */
    @Override
    public void error() {
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> progressBar.setVisibility(View.GONE));

        Metrics.event("transaction_error", transaction.getId());

        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            showError();
            progressBar.setVisibility(View.GONE);
            DialogTools.confirm(getString(R.string.payment_error_title), getString(R.string.payment_error_message), getString(R.string.payment_error_cancel), getString(R.string.payment_error_continue), (dialog, which) -> {
                if (which == 0) {
                    Metrics.event("transaction_restart", transaction.getId());
                    startPayment();
                } else {
                    Metrics.event("transaction_error_cancel", transaction.getId());
                }
            });
            // After a 100 ms delay, focus moves to the dialog's positive button so a remote
            // control can select it; the null check covers a button that is not there.
            Dialog dialog = DialogTools.getAlertDialog();
            if (dialog instanceof AlertDialog)
                new Handler().postDelayed(() -> {
                    Button btn = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                    if (btn != null) btn.requestFocus();
                }, 100);
        });
    }

    /**
     * Bridge callback that closes the activity; the caller receives whatever result was last set
     * in onCreateView or payOk.
     */
    @Override
    public void callReturn() {
        Metrics.event("transaction_return", transaction.getId());
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            getActivity().finish();
        });
    }

    /**
     * Bridge success callback doing the same steps as a success URL in checkUrl, but on the UI
     * thread: show the result panel, focus the cancel button, then verify with payStatus when a
     * transaction exists.
     */
    @Override
    public void success() {
        Metrics.event("transaction_success", transaction.getId());
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            mMainView.findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.settings_cancel).requestFocus();
            if (transaction != null)
                payStatus();
            else
                payOk();
        });
    }

    @Override
    public void data_load() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Classifies each URL the WebView navigates to by substring; the checks are independent, so
     * one URL can trigger several branches. For example, a URL containing /form/success.html shows
     * the result panel and polls payStatus, while one containing /fail only shows the error view.
     */
    private void checkUrl(final String url) {
        if (getActivity() == null) return;
        Log.i(TAG, "result:" + url);

        if (url.contains("/form/success.html")) {
            mMainView.findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.settings_cancel).requestFocus();
            if (transaction != null)
                payStatus();
            else
                payOk();
        }
        if (url.contains("/form/error.html")) {
            showError();
        }
        if (url.contains("/fail")) {
            showError();
        }
        if (url.contains("form24htv/ok/")) {
            mMainView.findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.settings_cancel).requestFocus();
            if (transaction != null)
                payStatus();
            else
                payOk();
        }
        if (url.contains("/result.cfm")) {
            mMainView.findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.settings_cancel).requestFocus();
            if (transaction != null)
                payStatus();
            else
                payOk();
        }
    }

    /**
     * loads the payment status after the attempt
     * if complete completes payment
     * if in_progress waits for the result
     * if error shows an error
     */
    protected void payStatus() {
        if (getActivity() == null) return;

        // Each poll asks the server for the transaction. An in_progress status or any load error
        // schedules another poll one second later, so polling continues until the status is
        // complete or error, or until the fragment is detached. Any other status ends polling with
        // no change on screen.
        transaction.info(new Users.Account.Transaction.loadOne() {
            @Override
            public void onLoad(Users.Account.Transaction one) {
                Log.i(TAG, "one.status:" + one.status);
                if (getActivity() == null) return;
                switch (one.status) {
                    case "complete":
                        payOk();
                        break;
                    case "in_progress":
                        new Handler().postDelayed(() -> payStatus(), 1000);
                        break;
                    case "error":
                        showError();
                        break;
                }
            }

            @Override
            public void onError(int code, Message m) {
                new Handler().postDelayed(() -> payStatus(), 1000);

            }
        });
    }

    /**
     * Replaces the loader with the warning icon, hides the WebView and shows the error text,
     * pushed down by a scaled top padding; the loader and done views are null-checked before use.
     */
    private void showError() {
        Metrics.event("pay_error", 0);

        if (mMainView.findViewById(R.id.loader) != null)
            mMainView.findViewById(R.id.loader).setVisibility(View.GONE);
        if (mMainView.findViewById(R.id.done) != null) {
            mMainView.findViewById(R.id.done).setVisibility(View.VISIBLE);
            ((ImageView) mMainView.findViewById(R.id.done)).setImageDrawable(getResources().getDrawable(R.drawable.warning));
        }
        wb.setVisibility(View.GONE);
        mMessage.setText(getString(R.string.payment_phone_message_error));
        mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
    }

    /**
     * Marks the payment complete and, if the intent carried a packet, subscribes the user to it: a
     * QuickPackets bundle supplies its packets array, and any other DataObject is cast to a single
     * Packet. The subscription outcome reaches the caller as pay_state 1 on success or 2 on
     * failure, both under the hide_dialog result code. The success message with the price is shown
     * at once, without waiting for the subscription.
     */
    private void payOk() {
        Metrics.event("pay_ok", 0);
        if (getActivity() == null) return;
        wb.setVisibility(View.GONE);
        paymentComplete = true;
        DataObject packet = (DataObject) getActivity().getIntent().getSerializableExtra("packet");

        if (packet != null) {
            Packet[] buy_packets;
            if (packet instanceof QuickPackets) {
                buy_packets = ((QuickPackets) packet).packets;
            } else {
                buy_packets = new Packet[]{(Packet) packet};
            }

            final Intent intent = new Intent();
            Users.subscribes(buy_packets, new Subscription.Loader() {
                @Override
                public void onLoad(Subscription[] all) {
                    intent.putExtra("pay_state", 1);
                    if (getActivity() != null)
                        getActivity().setResult(ActivityResult.hide_dialog.index(), intent);
                }

                @Override
                public void onError(int code, Message m) {
                    intent.putExtra("pay_state", 2);
                    if (getActivity() != null) {
                        getActivity().setResult(ActivityResult.hide_dialog.index(), intent);
                        if (m != null)
                            Toasty.info(getActivity(), m.error.message).show();
                    }
                }
            });

            if (mMainView.findViewById(R.id.done) != null) {
                mMainView.findViewById(R.id.done).setVisibility(View.VISIBLE);
                ((ImageView) mMainView.findViewById(R.id.done)).setImageDrawable(getResources().getDrawable(R.drawable.done));
            }
            mMessage.setText(getString(R.string.payment_phone_message_ok, PropertyWrapper.amount(price)));
        } else {
            if (mMainView.findViewById(R.id.done) != null) {
                mMainView.findViewById(R.id.done).setVisibility(View.VISIBLE);
                ((ImageView) mMainView.findViewById(R.id.done)).setImageDrawable(getResources().getDrawable(R.drawable.done));
            }
            wb.setVisibility(View.GONE);
            mMessage.setText(getString(R.string.payment_phone_message_ok, PropertyWrapper.amount(price)));
        }
        mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
    }

    /**
     * Any RuntimeException during setup replaces the view with an empty one and finishes the
     * activity with the error_web_form result.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            mMainView = inflater.inflate(R.layout.fragment_payment_card, container, false);
            wb = mMainView.findViewById(R.id.wb);
            progressBar = mMainView.findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);

            mMessage = mMainView.findViewById(R.id.messageText);
            wb.setWebViewClient(new MyWebViewClient());
            wb.getSettings().setJavaScriptEnabled(true);
            wb.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

            init();
            if (getActivity() == null) return mMainView;
            // Default result is hide_dialog, so leaving before any outcome still reports this
            // code.
            getActivity().setResult(ActivityResult.hide_dialog.index());
            price = getActivity().getIntent().getFloatExtra("price", 0);
            // Rounds to two decimals, for example 4.567 becomes 456.7, rounds to 457 and ends as
            // 4.57.
            price = Math.round(price * 100) / (float) 100.0;
            Log.i(TAG, "price: " + price);
            isSavedCard = getActivity().getIntent().getBooleanExtra("payment_subscribe", false);
            isSavedCard = getResources().getBoolean(R.bool.save_bank_card);
            payForms = (PayForms) getActivity().getIntent().getSerializableExtra("payForms");
            // Payment starts only when pay forms exist and a user with accounts is loaded;
            // otherwise the page stays empty with the spinner showing.
            if (payForms != null && Users.user != null && Users.user.accounts != null) {
                startPayment();
            }

            mMainView.findViewById(R.id.settings_cancel).setOnClickListener(view -> {
                Metrics.event("press_ok", 0);
                exit();

            });

        } catch (RuntimeException e) {
            mMainView = new View(getContext());
            if (getActivity() == null) return mMainView;
            getActivity().setResult(ActivityResult.error_web_form.index());
            getActivity().finish();
        }

        return mMainView;
    }

    /**
     * Finishes at once when the payment is complete or nothing is being bought. Otherwise it opens
     * a confirmation where the negative button finishes the activity, and the other choice, or
     * cancelling the dialog, only records a return to the page.
     */
    private void exit() {

        if (getActivity() == null) return;
        DataObject packet = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
        if (paymentComplete || packet == null) {
            getActivity().finish();
            return;
        }

        Metrics.pageIndex("exit_confirm");
        DialogTools.confirm(getString(R.string.cancel_payment_tile),
                getString(R.string.cancel_payment_message),
                getString(R.string.cancel_payment_message_cancel),
                getString(R.string.cancel_payment_message_ok),
                (dialog, which) -> {
                    showExit = false;
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                        return;
                    }
                    Metrics.backPage(0);
                });

        if (DialogTools.getAlertDialog() != null)
            DialogTools.getAlertDialog().setOnCancelListener(dialogInterface -> Metrics.backPage(0));
        // Set after the dialog opens so dispatchKeyEvent stops opening it again; the dialog's
        // click handler clears it.
        showExit = true;
    }

    
    /**
     * Runs the page's startPayment script every 100 ms until the bridge's isStart flag is true or
     * the fragment is detached. On mobile builds the load callback sets that flag itself after
     * loading the URL directly.
     */
    protected void jsStartPayment() {
        if (getActivity() == null) return;
        if(paymentJSInterface.isStart)return;

        wb.loadUrl("javascript:startPayment()");
        new Handler().postDelayed(PaymentCardFragment.this::jsStartPayment, 100);
    }
    /**
     * Resets the spinner, web view and message, installs a fresh bridge, and loads the local
     * payment page before requesting pay info; the retries in jsStartPayment cover the page still
     * loading. It always uses the first account.
     */
    private void startPayment() {
        progressBar.setVisibility(View.VISIBLE);
        wb.setWebViewClient(new MyWebViewClient());
        wb.getSettings().setJavaScriptEnabled(true);
        wb.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        paymentJSInterface = new PaymentJSInterface(this);
        wb.addJavascriptInterface(paymentJSInterface, "android");
        // setInitialScale takes a percentage; the value 100 is first passed through
        // GlobalVar.scaleVal.
        int web_scale = GlobalVar.scaleVal(100);
        Log.i(TAG, "web_scale:" + web_scale);
        wb.setInitialScale(web_scale);
        wb.loadUrl("file:///android_asset/html/payment.html");
        mMainView.findViewById(R.id.done).setVisibility(View.GONE);
        mMessage.setText("");
        mMessage.setPadding(0, 0, 0, 0);

        Users.user.accounts[0].loadPayInfo(payForms, price, isSavedCard, new Users.Account.PayInfo.load() {
            @Override
            public void onLoad(Users.Account.PayInfo payInfo) {
                // Drops the response if the fragment was detached while the request was running.
                if (getContext() == null) return;
                setTransactionSubmit(false);
                transaction = payInfo.transaction;
                Metrics.event("transaction_start", transaction.getId());
                Log.i(TAG, "url:" + payInfo.url);
                // Mobile builds navigate straight to the payment URL and mark the bridge as
                // started so no script retries run. Other builds hand the URL to the local page
                // and let its script open the form.
                if (getContext().getResources().getBoolean(R.bool.is_mobile)) {
                    wb.loadUrl(payInfo.url);
                    paymentJSInterface.isStart=true;
                    new Handler().postDelayed(() -> progressBar.setVisibility(View.GONE), 500);
                } else {
                    // js load form
                    paymentJSInterface.setPaymentUrl(payInfo.url);
                    wb.clearCache(true);
                    wb.clearHistory();
                    wb.computeScroll();
                    wb.setVisibility(View.VISIBLE);
                    jsStartPayment();
                }
                new Handler().postDelayed(() -> progressBar.setVisibility(View.GONE), 500);
            }

            @Override
            public void onError(int code, Message m) {
                GlobalVar.GlobalVars().error(m,2);
            }
        });
    }

    /**
     * Handles key-down only. The first key after a transaction exists logs one add_char metric,
     * and a back key opens exit unless its dialog is already showing; a back key handled this way
     * returns true.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "dispatchKeyEvent: " + event.getKeyCode());

            if (!addChar && (transaction != null)) {
                addChar = true;
                Metrics.event("transaction_add_char", transaction.getId());
            }
            if (GlobalVar.isBack(event) && !showExit && getActivity() != null) {
                getActivity().runOnUiThread(() -> exit());
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
 

    /**
     * Keeps every navigation inside this WebView and runs checkUrl on each URL; returning true
     * after loadUrl stops the WebView from also loading the URL on its own.
     */
    private class MyWebViewClient extends WebViewClient {

        /**
         * Request-based callback; it takes the URL from the request and then does the same as the
         * string overload.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final String url = request.getUrl().toString();
            view.loadUrl(url);
            Log.i(TAG, "load:" + url);
            checkUrl(url);
            return true;
        }

        // Overload that receives the url as a string
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            Log.i(TAG, "load:" + url);
            checkUrl(url);
            return true;
        }

    }
}
