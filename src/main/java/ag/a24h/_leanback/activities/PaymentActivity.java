/*
 * Shows a card payment form in a WebView and follows the resulting transaction until it succeeds
 * or fails. onCreate reads the intent: a PayForms extra starts an account top-up through
 * startPayment, and a PURCHASE_OFFER extra starts an offer purchase through startPaymentOffer.
 * Both load a local HTML page, pass it the payment URL through PaymentJSInterface, and keep
 * calling startPayment() in JavaScript until the page reports it has started. The page and the
 * WebClient report back through submit, error, success, callReturn and checkUrl, which start
 * payStatus polling of the transaction once a second. On completion the activity either subscribes
 * the paid packet or sets payment_success as its result, and the shared flags error, payError and
 * paymentComplete control polling and the back key.
 */
package ag.a24h._leanback.activities;

import ag.a24h.R;
import ag.a24h._leanback.common.CommonV3Activity;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h._leanback.system.WebClient;
import ag.a24h._leanback.system.WebClientUrl;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayForms;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.billing.TransactionManager;
import ag.a24h.api.models.Subscription;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.common.data.DataObject;
import ag.common.models.JObject;
import ag.common.system.PaymentJSInterface;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.widget.LoadingSpinner;
import ag.counters.Metrics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;

public class PaymentActivity extends CommonV3Activity implements WebClientUrl, PaymentJSInterface.PaymentCard {
    protected PurchaseOffer purchaseOffer;
    protected PurchaseOffer.PaySystems paySystems;
    /**
     * Set only in startPayment's callback. The offer flow keeps its transaction local and leaves
     * this null, so every metrics call first checks it against null.
     */
    protected Users.Account.Transaction transaction;
    private WebView wb;
    protected ImageView stateIcon;
    protected TextView titleView;
    private LoadingSpinner loader;

    private static final String TAG = "PaymentActivity";

    public static final String PURCHASE_OFFER = "PURCHASE_OFFER";
    public static final String PAYSYSTEM = "PAYSYSTEM";
    public static final String TITLE = "TITLE";

    /**
     * Set by showError. It lets exit() finish at once instead of asking for confirmation.
     */
    boolean payError = false;

    private TextView mMessage;

    /**
     * Rounded to two decimals in onCreate, sent to the account's loadPayInfo, and returned in the
     * payment_restart intent.
     */
    protected float price = 0;
    protected boolean isSavedCard = true;
    /**
     * Holds the last status that polling fetched. payStatus stops issuing requests once this
     * reports complete or error.
     */
    protected Users.Account.Transaction currentTransaction;
    private PayForms payForms;

    /**
     * True when the intent carries neither an offer nor a packet. dispatchKeyEvent then leaves the
     * back key to the superclass instead of opening the exit confirmation.
     */
    private boolean showingExit = false;

    /**
     * Set by error(). From then on payStatus returns at once, which ends any polling loop.
     */
    private boolean error = false;
    private boolean paymentComplete = false;

    /**
     * Static, so it is shared by every instance and flips to false on the first creation. Both
     * branches in onCreate apply the same layout anyway.
     */
    public static boolean firstStart = true;
    protected PaymentJSInterface paymentJSInterface;

    public void setTransactionSubmit(boolean transactionSubmit) {
        this.transactionSubmit = transactionSubmit;
    }

    /**
     * Reset to false each time a new payment URL is handed to the page. submit() uses it to pick
     * between the single and double submit metric.
     */
    private boolean transactionSubmit = false;

    /**
     * Records the submit in metrics, shows the loader and, in the top-up flow, starts status
     * polling. The UI work is posted with runOnUiThread so it runs on the main thread whatever
     * thread calls this. The loader is hidden after 5 seconds whether or not polling has finished.
     */
    @Override
    public void submit() {
        if (transaction != null) {
            if (transactionSubmit)
                Metrics.event("transaction_submit_double", transaction.getId());
            else
                Metrics.event("transaction_submit", transaction.getId());
        }
        runOnUiThread(() -> {
            loader.setVisibility(View.VISIBLE);
            if (payForms != null && transaction != null)
                payStatus();
            new Handler().postDelayed(() -> loader.setVisibility(View.GONE), 5000);
        });
    }

    @Override
    public void error() {
        // Setting the flag first makes any later or pending payStatus call return without a
        // request.
        error = true;
        runOnUiThread(() -> {
            loader.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
        });
        if (transaction != null && "settings_payment_card".equals(Metrics.getCurrentPage()))
            Metrics.event("transaction_error", transaction.getId());

        runOnUiThread(() -> {
            showError();
            loader.setVisibility(View.GONE);
            if ("settings_payment_card".equals(Metrics.getCurrentPage()))
                Metrics.pageIndex("settings_payment_card_error");

            // Accepting only closes the activity. Cancelling returns payment_restart with the
            // rounded price, so the caller has what it needs to start again.
            ConfirmDialog dialog = BaseDialog.confirmError(
                    getString(R.string.payment_error_title),
                    getString(R.string.payment_error_message),
                    getString(R.string.payment_error_cancel),
                    getString(R.string.payment_error_continue),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            if ("settings_payment_card_error".equals(Metrics.getCurrentPage()))
                                Metrics.back("settings_payment_card");
                            finish();
                        }

                        @Override
                        public void onCancel() {
                            if ("settings_payment_card_error".equals(Metrics.getCurrentPage()))
                                if (transaction != null)
                                    Metrics.event("transaction_restart", transaction.getId());
                            Intent in = new Intent();
                            in.putExtra("price", price);
                            setResult(ActivityResult.payment_restart.index(), in);
                            finish();
                        }
                    });
            dialog.setWidth(650);
            dialog.show();
            // About 100 ms after the dialog is shown, focus is moved to the positive button of the
            // current alert dialog, so a remote's D-pad starts on that button.
            Dialog d = DialogTools.getAlertDialog();
            if (d instanceof AlertDialog) {
                AlertDialog a = (AlertDialog) d;
                new Handler().postDelayed(() -> {
                    Button n = a.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (n != null) n.requestFocus();
                }, 100);
            }
        });


    }

    /**
     * Only records the outcome in metrics. The status change itself reaches the UI through polling
     * or checkUrl.
     */
    @Override
    public void success() {
        if (transaction != null)
            Metrics.event("transaction_success", transaction.getId());
    }

    /**
     * Hides the loader and closes the activity on the UI thread.
     */
    @Override
    public void callReturn() {
        if (transaction != null)
            Metrics.event("transaction_return", transaction.getId());

        runOnUiThread(() -> {
            loader.setVisibility(View.GONE);
            finish();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any RuntimeException during setup sets the error_web_form result and closes the
        // activity, so the caller learns the form could not open.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_payment);
            Metrics.pageIndex("settings_payment_card");

            stateIcon = findViewById(R.id.state_icon);
            wb = findViewById(R.id.wb);
            loader = findViewById(R.id.loader);
            loader.setVisibility(View.VISIBLE);
            mMessage = findViewById(R.id.messageText);
            WebClient client = new WebClient();
            client.setWebClientUrl(this);
            wb.setWebViewClient(client);

            wb.getSettings().setJavaScriptEnabled(true);

            wb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

            // The default result. payOk, payStatus(TransactionInfo) and the error dialog replace
            // it later.
            setResult(ActivityResult.hide_dialog.index());

            // The paid item, either a QuickPackets bundle or a single Packet. payOk reads this
            // extra again to subscribe it.
            DataObject dataObject = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
            payForms = (PayForms) getIntent().getSerializableExtra("payForms");

            if (payForms != null) {
                // The long from Math.round is cast to float before dividing, so decimals survive.
                // Example: 12.345 becomes 1234.5, rounds to 1235, and 1235f / 100 gives 12.35.
                price = (float) Math.round(getIntent().getFloatExtra("price", 0) * 100) / 100;
                Log.i(TAG, "price: " + price);
                isSavedCard = true;
                // startPayment charges accounts[0], so it runs only when a user with an accounts
                // array is loaded. Otherwise the page is never loaded.
                if (payForms != null && Users.user != null && Users.user.accounts != null) {
                    startPayment();
                }

            }

            if (findViewById(R.id.button_close) != null) {
                findViewById(R.id.button_close).setOnClickListener(view -> finish());
            }

            purchaseOffer = (PurchaseOffer) getIntent().getSerializableExtra(PURCHASE_OFFER);
            titleView = findViewById(R.id.title);
            // This is the offer flow. The title and pay system come from the intent, and
            // startPaymentOffer loads the form for that pay system.
            if (purchaseOffer != null) {
                String title = getIntent().getStringExtra(TITLE);
                if (title != null)
                    titleView.setText(title);
                paySystems = (PurchaseOffer.PaySystems) getIntent().getSerializableExtra(PAYSYSTEM);
                startPaymentOffer();
            }
            Log.i(TAG, "getCurrentScale:" + GlobalVar.getCurrentScale());
            // The top margin is 64 and the text size 24, both scaled by GlobalVar.scaleVal, and
            // both branches apply them.
            if (firstStart) {
                firstStart = false;
                ((FrameLayout.LayoutParams) titleView.getLayoutParams()).setMargins(0, GlobalVar.scaleVal(64), 0, 0);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(24));
            } else {
                ((FrameLayout.LayoutParams) titleView.getLayoutParams()).setMargins(0, GlobalVar.scaleVal(64), 0, 0);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(24));
            }
            if (purchaseOffer == null && dataObject == null) {
                showingExit = true;
            }

        }catch (RuntimeException e){
            setResult(ActivityResult.error_web_form.index());
            finish();
        }
    }

    /**
     * Messages are first passed to the superclass. A "transaction_info" message carries a
     * TransactionInfo, which is routed to the overload that updates the screen from pushed status.
     */
    @Override
    public void call(String msgType, long id, JObject data) {

        super.call(msgType, id, data);
        if ("transaction_info".equals(msgType))
            payStatus((PurchaseOffer.TransactionInfo) data);

    }

    /**
     * Swaps the form for the error state: the loader and WebView are hidden, and the error icon,
     * error text and close button are shown. It also sets payError, so the back key then closes
     * the activity without asking.
     */
    private void showError() {
        Log.i(TAG, "ShowError");
        payError = true;
        Metrics.event("pay_error", 0L);

        if (findViewById(R.id.loader) != null) {
            findViewById(R.id.loader).setVisibility(View.GONE);
        }
        if (findViewById(R.id.button_close) != null) {
            findViewById(R.id.button_close).setVisibility(View.VISIBLE);
        }
        stateIcon.setVisibility(View.VISIBLE);
        stateIcon.setImageDrawable(getResources().getDrawable(R.drawable.error));

        wb.setVisibility(View.GONE);
        mMessage.setText(getString(R.string.payment_phone_message_error));

        mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
    }

    /**
     * The JavaScript interface is registered as "android" before loadUrl, so the local page can
     * reach it once loaded. setInitialScale takes a percentage, here 100 scaled to the screen.
     */
    protected void initJS() {
        loader.setVisibility(View.VISIBLE);
        paymentJSInterface = new PaymentJSInterface(this);
        wb.addJavascriptInterface(paymentJSInterface, "android");
        int web_scale = GlobalVar.scaleVal(100);
        Log.i(TAG, "web_scale:" + web_scale);
        wb.setInitialScale(web_scale);
        wb.loadUrl("file:///android_asset/html/payment.html");
    }

    /**
     * The page calls this once it starts. The loader is hidden half a second later so the form has
     * time to render.
     */
    @Override
    public void start() {
        Log.i(TAG, "start");
        runOnUiThread(() -> new Handler().postDelayed(() -> loader.setVisibility(View.GONE), 500));
    }

    @Override
    public void data_load() {
        runOnUiThread(() -> loader.setVisibility(View.GONE));
    }

    /**
     * Asks the offer to create a transaction for the selected pay system and registers it with
     * TransactionManager. The page then receives the transaction's fullUrl. If the error carries a
     * message, an alert is shown and both of its buttons close the activity. If the error is null,
     * nothing is shown.
     */
    private void startPaymentOffer() {
        initJS();
        purchaseOffer.transaction(paySystems, new PurchaseOffer.Transaction.loadOne() {
            @Override
            public void onLoad(PurchaseOffer.Transaction transaction) {
                TransactionManager.getInstance().addTransaction(transaction);
                setTransactionSubmit(false);
                Metrics.event("transaction_start", transaction.getId());
                Log.i(TAG, "url:" + transaction.fullUrl);
                paymentJSInterface.setPaymentUrl(transaction.fullUrl);
                // The cache and history are cleared before the form becomes visible, so the page
                // loads the new payment URL fresh.
                wb.clearCache(true);
                wb.clearHistory();
                wb.computeScroll();
                wb.setVisibility(View.VISIBLE);
                jsStartPayment();

            }

            @Override
            public void onError(int code, Message error) {
                if (error != null) {
                    if ("settings_payment_card".equals(Metrics.getCurrentPage()))
                        Metrics.pageIndex("settings_payment_card_pay_error");
                    BaseDialog.alert(paySystems.title,
                            error.error.message,
                            WinTools.getString(R.string.payment_start), new BaseDialog.ConfirmAction() {
                                @Override
                                public void onAccept() {
                                    finish();
                                }

                                @Override
                                public void onCancel() {
                                    finish();
                                }
                            }).show();
                }
            }
        });
    }

    /**
     * Asks the first account for pay info from payForms, price and isSavedCard. On success it
     * keeps the returned transaction for polling and gives the page the returned URL. Errors go to
     * the global error handler.
     */
    private void startPayment() {
        initJS();
        Users.user.accounts[0].loadPayInfo(payForms, price, isSavedCard, new Users.Account.PayInfo.load() {
            @Override
            public void onLoad(Users.Account.PayInfo data) {
                setTransactionSubmit(false);
                transaction = data.transaction;
                if (transaction != null)
                    Metrics.event("transaction_start", transaction.getId());
                Log.i(TAG, "url:" + data.url);
                paymentJSInterface.setPaymentUrl(data.url);
                wb.clearCache(true);
                wb.clearHistory();
                wb.computeScroll();
                wb.setVisibility(View.VISIBLE);
                jsStartPayment();

            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error, 2L);
            }
        });
    }

    /**
     * Calls startPayment() in the page every 100 ms until PaymentJSInterface reports isStart,
     * because the page may not be ready when the URL is set. After that the loader is hidden 5
     * seconds later.
     */
    protected void jsStartPayment() {
        if (paymentJSInterface.isStart)
            new Handler().postDelayed(() -> loader.setVisibility(View.GONE), 5000);
        else {
            wb.loadUrl("javascript:startPayment()");
            new Handler().postDelayed(this::jsStartPayment, 100);
        }
    }

    /**
     * Each URL the WebView reaches is checked against every pattern, so more than one branch can
     * run. Success and result.cfm pages show the result panel and start polling when a transaction
     * exists, error and fail pages show the error state, and the ok page only shows the panel.
     */
    @Override
    public void checkUrl(String url) {
        Log.i(TAG, "result:" + url);
        if (url.contains("/form/success.html")) {
            findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_cancel).requestFocus();
            if (transaction != null) payStatus();
        }

        if (url.contains("/form/error.html")) {
            showError();
        }

        if (url.contains("/fail")) {
            showError();
        }

        if (url.contains("form24htv/ok/")) {
            findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_cancel).requestFocus();
        }

        if (url.contains("/result.cfm")) {
            findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_cancel).requestFocus();
            if (transaction != null) payStatus();
        }
    }

    /**
     * Polls the transaction status. A complete status calls payOk, in_progress or pre_complete
     * retries after 1 second, and error calls showError. Any other status stops polling. A failed
     * request also retries after 1 second. The error flag, the inherited isFinish and a final
     * currentTransaction status all end the loop before a request is made.
     */
    protected void payStatus() {
        if (error) return;

        Log.i(TAG, "payStatus:" + isFinish);
        if (isFinish) return;
        // a finished transaction needs no further polling
        if (currentTransaction != null) {
            Log.i(TAG, "currentTransaction:" + currentTransaction.status);
            if (currentTransaction.status.equals("complete") || currentTransaction.status.equals("error"))
                return;
        }
        transaction.info(new Users.Account.Transaction.loadOne() {
            @Override
            public void onLoad(Users.Account.Transaction one) {
                Log.i(TAG, "one.status:" + one.status);
                currentTransaction = one;

                switch (one.status) {
                    case "complete"://Done
                        payOk(one);
                        break;
                    case "in_progress":
                    case "pre_complete":
                        new Handler().postDelayed(() -> payStatus(), 1000);
                        break;
                    case "error":
                        showError();
                        break;
                }
            }

            @Override
            public void onError(int code, Message error) {
                new Handler().postDelayed(() -> payStatus(), 1000);
            }
        });
    }

    /**
     * Controller keys
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (GlobalVar.isEnter(event)) {
                Log.i(TAG, "dispatchKeyEvent: " + event.getKeyCode());
                Metrics.eventUnique("transaction_add_char");
                if ("settings_payment_card".equals(Metrics.getCurrentPage()))
                    Metrics.eventUnique("add_char");
            }

            if (GlobalVar.isBack(event) && !showingExit) {
                runOnUiThread(this::exit);
                return true;
            }
            if (GlobalVar.isEnter(event)) {
                if (paymentComplete) finish();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * After completion or an error the activity simply closes. Otherwise a confirmation is shown:
     * accepting closes the activity, and cancelling restores the previous metrics page.
     */
    private void exit() {
        if (paymentComplete || payError) {
            finish();
            return;
        }
        if ("settings_payment_card_pay".equals(Metrics.getCurrentPage()))
            Metrics.pageIndex("settings_payment_card_exit");
        Metrics.pageIndex("card_exit_confirm");
        final HashMap<Integer, Integer> resColor = new HashMap<>();
        // The dialog is built only while WinTools reports a current activity. Otherwise the back
        // key does nothing.
        if (WinTools.CurrentActivity() != null) {
            BaseDialog.confirm(getString(R.string.cancel_payment_tile),
                    getString(R.string.cancel_payment_message),
                    getString(R.string.cancel_payment_message_cancel),
                    getString(R.string.cancel_payment_message_ok),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            showingExit = false;
                            finish();
                        }

                        @Override
                        public void onCancel() {
                            Metrics.backPage();
                        }
                    })
                    .setColorMaps(resColor)
                    .show();
        }
    }

    /**
     * Marks the payment complete and hides the form. If the intent carried a packet, it is
     * subscribed, and the result gets pay_state 1 on success or 2 on failure. Without a packet,
     * the result is payment_success and the status description is shown.
     */
    private void payOk(Users.Account.Transaction ok) {
        Log.i(TAG, "payOk: " + ok.status);
        Metrics.event("pay_ok", 0L);
        wb.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);
        paymentComplete = true;
        titleView.setVisibility(View.GONE);

        DataObject dataObject = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
        if (dataObject != null) {// a packet was paid: subscribe to it
            Packet[] packets;
            // A QuickPackets bundle supplies its packet array. Any other DataObject is cast to a
            // single Packet and wrapped in a one-item array.
            if (dataObject instanceof QuickPackets)
                packets = ((QuickPackets) dataObject).packets;
            else {
                packets = new Packet[1];
                packets[0] = (Packet) dataObject;
            }
            Intent i = new Intent();
            Users.subscribes(packets, new Subscription.Loader() {
                @Override
                public void onLoad(Subscription[] out) {
                    i.putExtra("pay_state", 1);
                    if (getActivity() != null) getActivity().setResult(ActivityResult.hide_dialog.index(), i);

                    // After subscribing, the global payment reload task is run. Whatever the
                    // outcome, the hide_dialog result with pay_state 1 is set again, and info text
                    // is raised as a global alert.
                    GlobalDataLoader.getInstance().start(DataLoader.TaskType.payment, new DataLoader.Loader() {
                        @Override
                        public void onLoad() {
                            if (getActivity() != null) getActivity().setResult(ActivityResult.hide_dialog.index(), i);
                        }

                        @Override
                        public void onInfo(String info) {
                            GlobalVar.GlobalVars().action("showAlertInfo", 0L, new Message(new Message.Error(info)));
                        }

                        @Override
                        public void onError(int code, Message error) {
                            if (getActivity() != null) getActivity().setResult(ActivityResult.hide_dialog.index(), i);
                        }
                    });
                }

                @Override
                public void onError(int code, Message error) {
                    i.putExtra("pay_state", 2);
                    if (getActivity() != null) {
                        getActivity().setResult(ActivityResult.hide_dialog.index(), i);
                        if (error != null) Toasty.info(getActivity(), error.error.message).show();
                    }
                }
            });

            stateIcon.setVisibility(View.VISIBLE);
            stateIcon.setImageDrawable(getResources().getDrawable(R.drawable.done));
        } else {
            getActivity().setResult(ActivityResult.payment_success.index());

            if (findViewById(R.id.button_close) != null) {
                findViewById(R.id.button_close).setVisibility(View.VISIBLE);
                findViewById(R.id.button_close).requestFocus();
            }
            stateIcon.setVisibility(View.VISIBLE);
            stateIcon.setImageDrawable(getResources().getDrawable(R.drawable.done));
            wb.setVisibility(View.GONE);
            mMessage.setText(ok.statusDescription);
            mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
        }
    }

    /**
     * Handles status pushed through call(). In-progress states only show the description. Complete
     * mirrors the no-packet branch of payOk, but also puts the TransactionInfo into the result
     * intent under "obj". Any other status, including error, is ignored here.
     */
    private void payStatus(PurchaseOffer.TransactionInfo transactionInfo) {
        Log.i(TAG, "transactionInfo.status: " + transactionInfo.status);
        switch (transactionInfo.status) {
            case "in_progress":
            case "pre_complete":
                mMessage.setVisibility(View.VISIBLE);
                mMessage.setText(transactionInfo.statusDescription);
                break;
            case "complete"://Done
                Log.i(TAG, "transactionInfo.status: complete!!!");
                wb.setVisibility(View.GONE);
                loader.setVisibility(View.GONE);
                mMessage.setText(transactionInfo.statusDescription);
                Metrics.event("pay_ok", transactionInfo.getId());
                paymentComplete = true;
                Intent i = new Intent();
                i.putExtra("obj", transactionInfo);
                getActivity().setResult(ActivityResult.payment_success.index(), i);

                if (findViewById(R.id.button_close) != null) {
                    findViewById(R.id.button_close).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_close).requestFocus();
                }
                stateIcon.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                // The same top padding, scaled 120, that payOk and showError use to place the
                // message below the icon.
                mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
                break;
        }

    }

}
