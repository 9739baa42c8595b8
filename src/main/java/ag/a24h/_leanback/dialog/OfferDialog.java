/*
 * Shows a purchase offer on a TV screen: the tariff, the price and the next payment date, an
 * inline QR code for the first "qrcode" pay system, and a button list for the other pay systems. A
 * button click goes through pay(), which may first ask the user to confirm a price change. It then
 * opens the full QR panel (sbol), launches PaymentActivity, or opens a PhoneDialog. Success comes
 * from an "on_activity_result" event, from a "complete" transaction_info event for a transaction
 * this dialog created, or from the phone dialog closing; each sets paymentSuccess and dismisses.
 * setPurchaseOffer must be called before the dialog is created, and dismiss fades the view out
 * before the real dismissal 500 ms later.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.activities.PaymentActivity;
import ag.a24h.api.Message;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.api.billing.TransactionManager;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.EventDialog;
import ag.a24h.dialog.PhoneDialog;
import ag.a24h.tools.Constants;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObjectAdapter;
import ag.common.data.DataSource;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.Presenter;

import com.github.twocoffeesoneteam.glidetovectoryou.GlideToVectorYou;
import com.github.twocoffeesoneteam.glidetovectoryou.GlideToVectorYouListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class OfferDialog extends EventDialog {
    private static final String TAG = OfferDialog.class.getSimpleName();

    /**
     * Set in show() and cleared only in superDismiss(), so it still reads true during the 500 ms
     * fade-out after dismiss().
     */
    public static boolean isShowing = false;

    public static final boolean disablePayment = false;

    final boolean qrCodeSbolShow = disablePayment;
    /**
     * Target of the phone button's click listener; a click is ignored while this is null.
     */
    protected PurchaseOffer.PaySystems paySystemsPhone;

    /**
     * onCreate reads both values, so call this before the dialog is shown; if purchase is null,
     * onCreate skips all offer setup.
     */
    public void setPurchaseOffer(PurchaseOffer purchaseOffer, Purchase purchase) {
        this.purchaseOffer = purchaseOffer;
        this.purchase = purchase;
    }

    protected PurchaseOffer purchaseOffer;
    protected Purchase purchase;
    /**
     * The purchase whose terms the header shows by default; hideSbol writes its price back after
     * the QR panel has shown another purchase's terms.
     */
    protected PurchaseOffer.Purchase currentPurchase;

    protected FrameLayout baseMainView;
    protected TextView qrcodeDescription;
    protected ImageView qrCode;
    protected ImageView qrCodeSbol;
    protected FrameLayout sbol;
    protected TextView price;
    protected TextView tariff;
    protected TextView date;
    protected ImageView purchaseImage;
    protected VerticalGrid buttonList;
    protected Button buttonPhone;

    /**
     * Filled in onCreate with every pay system except "linkedcard", "store" and the first "qrcode"
     * one, then handed to the button list adapter.
     */
    protected final ArrayList<PurchaseOffer.PaySystems> paySystems = new ArrayList<>();

    protected boolean paymentSuccess = false;
    protected PurchaseOffer.TransactionInfo transactionInfo;

    /**
     * Transactions started by this dialog, keyed by string id; a transaction_info event counts as
     * success only when its id is found here.
     */
    private HashMap<String, PurchaseOffer.Transaction> transactions = new HashMap<>();
    /**
     * True while a qrCode() transaction request is in flight, so a second call returns at once
     * instead of starting another request.
     */
    private boolean qrCodeUse = false;

    public OfferDialog(EventsHandler activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offer);
        baseMainView = findViewById(R.id.base_main_view);
        qrcodeDescription = findViewById(R.id.qrcode_description);
        // The view starts transparent and fades in over 500 ms; dismiss() runs the matching
        // fade-out before the real dismissal.
        baseMainView.setAlpha(0f);
        initWindow();
        baseMainView.animate().setDuration(500).alpha(1f).start();

        qrCode = findViewById(R.id.qrcode);
        qrCodeSbol = findViewById(R.id.qrcode_sbol);
        sbol = findViewById(R.id.sbol);
        price = findViewById(R.id.price);
        tariff = findViewById(R.id.tariff);
        date = findViewById(R.id.date);
        // The button list is a fragment found through the host activity's fragment manager, not a
        // view of this dialog, which is why dismiss() removes it with a fragment transaction.
        buttonList = (VerticalGrid) ((EventsActivity) getActivity().getActivity()).getSupportFragmentManager().findFragmentById(R.id.buttonList);
        purchaseImage = findViewById(R.id.purchase);

        buttonPhone = findViewById(R.id.button_phone);
        // Hidden here; nothing else in this class makes it visible, but dispatchKeyEvent, pay()
        // and phone() move focus to it while the QR panel is open.
        buttonPhone.setVisibility(View.GONE);
        buttonPhone.setOnClickListener(v -> {
            if (paySystemsPhone != null)
                pay(paySystemsPhone);
        });

        if (purchase != null) {
            Metrics.page("offer", purchase.getId());
            if (purchase != null &&  purchase.design != null && purchase.design.miniLogo != null)
                Picasso.get().load(purchase.design.miniLogo.getUrl(126, 80)).into(purchaseImage);

            // Picks the first purchase with isHaveTrial and stops once showPrice reports a trial
            // period. For purchases [A without trial, B with trial and trialPeriod], A's price is
            // written first, then B becomes current and fills the header. If B had no trialPeriod,
            // the loop would go on and a later trial purchase could replace it.
            boolean isTrial = false;
            for (PurchaseOffer.Purchase p: purchaseOffer.purchases) {
                if (!isTrial && p.isHaveTrial){
                    currentPurchase = p;
                    isTrial = showPrice(p);
                } else if (!isTrial)
                    price.setText(WinTools.getContext().getString(R.string.payment_title_price, Constants.amount(p.amount)));
            }
            // No trial period was shown, so the header falls back to the first purchase, even when
            // currentPurchase points at a trial purchase without a trialPeriod.
            if (!isTrial && purchaseOffer.purchases.length > 0)
                showPrice(purchaseOffer.purchases[0]);

            // With no isHaveTrial purchase at all, the first purchase becomes current; with an
            // empty array currentPurchase stays null and no price is shown.
            if (currentPurchase == null && purchaseOffer.purchases.length > 0)
                showPrice(currentPurchase = purchaseOffer.purchases[0]);

            Log.i(TAG, "paySystem:" + purchaseOffer.paySystems.length);
            // the first QR-code pay system is shown right away, the rest go to the button list
            boolean showQRcode = true;
            for (PurchaseOffer.PaySystems ps : purchaseOffer.paySystems) {
                // "linkedcard" and "store" pay systems get neither a QR code nor a button.
                switch (ps.payFormShortName) {
                    case "qrcode":
                        if(showQRcode) {
                            qrCode(ps);
                            showQRcode = false;
                        } else
                            paySystems.add(ps);
                        break;
                    case "linkedcard":
                    case "store":
                        break;
                    default:
                        paySystems.add(ps);
                }
            }
            Log.i(TAG, "paySystem:" + paySystems.size());

            // Listeners are attached and focus is requested before the adapter receives the pay
            // systems; the cast assumes the fragment's adapter is a DataObjectAdapter.
            setup();
            ((DataObjectAdapter)buttonList.getAdapter())
                    .setData(paySystems.toArray(new PurchaseOffer.PaySystems[0]));
            ((FrameLayout.LayoutParams)buttonList.getVerticalGridView().getLayoutParams()).setMargins(0, 0, 0, 0);
            buttonList.getVerticalGridView().setGravity(Gravity.START);
            // Hides the shared loader; qrCode() shows it again and hides it from its own
            // callbacks.
            action("hide_main_loader", 0);
        }
    }

    /**
     * Fills the tariff, price and next-payment lines from one purchase and returns true only when
     * it has a trialPeriod. The trial period text replaces the regular period text. It reads
     * p.nextPayment with no null check, so every purchase passed here needs one.
     */
    protected boolean showPrice(PurchaseOffer.Purchase p){
        boolean r = false;
        if (p.period != null)
            tariff.setText(WinTools.getContext().getString(R.string.payment_title_tariff,
                    p.title, p.period.timeString()));
        if ((p.trialPeriod) != null){
            tariff.setText(WinTools.getContext().getString(R.string.payment_title_tariff,
                    p.title, p.trialPeriod.timeString()));
            r = true;
        }

        price.setText(WinTools.getContext().getString(R.string.payment_title_price, Constants.amount(p.amount)));
        date.setText(WinTools.getContext().getString(R.string.payment_title_date_trial,
                TimeFunc.dayHumanFormat().format(p.nextPayment.nextPayAt),
                Constants.amount(p.nextPayment.amount)));

        return r;
    }

    @Override
    public void show() {
        isShowing = true;
        super.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen always closes the offer through the animated dismiss path.
        dismiss();
    }

    /**
     * Remembers the last clicked button so restoreFocus can return to it after the QR panel or
     * phone dialog closes.
     */
    protected Presenter.ViewHolder clickItemViewHolder;
    protected PurchaseOffer.PaySystems paySystemsCurrent;

    protected void setup() {
        if (buttonList != null) {
            // Only reports which pay system gained focus; it does not change any state.
            buttonList.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof PurchaseOffer.PaySystems) {
                    Metrics.event("focus_" + ((PurchaseOffer.PaySystems)item).payFormShortName);
                }
            });

            buttonList.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                // A click counts only on the focused item. While the QR panel is open, clicks send
                // focus back to the panel instead of starting another payment.
                if (itemViewHolder.view.isFocused()) {
                    if (sbol.getVisibility() == View.GONE) {

                        clickItemViewHolder = itemViewHolder;

                        if (item instanceof PurchaseOffer.PaySystems) {
                            PurchaseOffer.PaySystems ps = (PurchaseOffer.PaySystems) item;

                            Metrics.event("click_" + ps.payFormShortName);

                            pay(ps);
                        }
                    } else {
                        sbol.requestFocus();
                    }
                }
            });

            buttonList.getVerticalGridView().requestFocus();
        }
    }

    /**
     * The entry point for user clicks; it always allows the price-change confirmation.
     */
    protected void pay(PurchaseOffer.PaySystems item) {
        pay(item, true);
    }

    /**
     * When a price-change dialog is defined and allowed, the user confirms first, and onAccept
     * re-enters with the flag false so the confirmation is not shown twice. Pay form names other
     * than qrcode, short_url and phone do nothing.
     */
    protected void pay(PurchaseOffer.PaySystems paySystems, boolean priceChangeDialogEnable) {
        paySystemsCurrent = paySystems;

        if ((!priceChangeDialogEnable) || (paySystems.priceChangeDialog == null)){
            switch (paySystems.payFormShortName) {
                case "qrcode":
                    showSbol(paySystems);
                    break;
                case "short_url":
                    shortUrl(paySystems);
                    break;
                case "phone":
                    phone(paySystems);
                    break;
            }
        } else {
            Metrics.page("price_change", paySystems.getPurchaseTypeId());
            BaseDialog.confirm(paySystems.priceChangeDialog.title,
                    paySystems.priceChangeDialog.message,
                    paySystems.priceChangeDialog.buttonOk,
                    paySystems.priceChangeDialog.buttonCancel,
                    new BaseDialog.ConfirmAction(){
                        @Override
                        public void onAccept() {
                            pay(paySystems, false);
                        }

                        @Override
                        public void onCancel() {
                            Metrics.backPage();
                            // Cancelling over the open QR panel puts focus back on the phone
                            // button, because the list behind the panel ignores clicks.
                            if (sbol.getVisibility() == View.VISIBLE)
                                buttonPhone.requestFocus();
                        }
                    }).setShowErrorTitle(true).show();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean b = false;
        // Only key-down events are handled here; key-up events and unhandled keys go to the
        // superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode: " + event.getKeyCode());
            // The panel must be fully faded in (alpha 1), so Back or Left pressed during its 300
            // ms fade is not handled here. Keys are blocked for 50 ms so the same press does not
            // also reach the confirmation dialog.
            if ((GlobalVar.isBack(event) || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT))
                    && sbol.getVisibility() == View.VISIBLE
                    && sbol.getAlpha() == 1.0f ) {
                WinTools.blockKeyEvents(true);
                new Handler().postDelayed(()->WinTools.blockKeyEvents(false), 50);
                Metrics.pageIndex("qrcode_exit_confirm");

                BaseDialog.confirm(WinTools.getString(R.string.cancel_payment_tile),
                        WinTools.getString(R.string.cancel_payment_message),
                        WinTools.getString(R.string.cancel_payment_message_cancel),
                        WinTools.getString(R.string.cancel_payment_message_ok),
                        new BaseDialog.ConfirmAction(){
                            @Override
                            public void onAccept() {
                                // Accepting the confirmation closes only the QR panel; the offer
                                // dialog stays open.
                                hideSbol();
                            }

                            @Override
                            public void onCancel() {
                                Metrics.backPage();
                            }
                        }
                        ).show();
                return true;
            } else if (buttonPhone.isFocused() && (
                    (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)
                    || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)
                    || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)))
            {
                b = true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                dismiss();
                b = true;
            }
        }

        if (b)
            return b;
        else
            return super.dispatchKeyEvent(event);
    }

    protected void restoreFocus(){
        if (clickItemViewHolder != null)
            clickItemViewHolder.view.requestFocus();
    }

    /**
     * Keys are blocked for 200 ms while the panel fades out over 300 ms. After that, the header
     * goes back to currentPurchase's terms, the panel is removed from layout, and focus returns to
     * the clicked button.
     */
    protected void hideSbol() {
        WinTools.blockKeyEvents(true);
        new Handler().postDelayed(()->WinTools.blockKeyEvents(false), 200);
        sbol.animate().alpha(0).setDuration(300).start();
        if (!Metrics.getCurrentPage().equals("offer")) {
            Metrics.back("offer");
        }
        new Handler().postDelayed(()->{
            if (currentPurchase != null)
                showPrice(currentPurchase);
            sbol.setVisibility(View.GONE);
            restoreFocus();
        }, 300);
    }

    protected void showSbol(PurchaseOffer.PaySystems paySystems) {
        showSbol(paySystems, 0);
    }

    /**
     * Runs when the panel is hidden or on a retry, and only for attempts 0 to 2, so a failing
     * transaction is tried at most three times. A retry passes attempt > 0, which skips the
     * visibility check.
     */
    protected void showSbol(PurchaseOffer.PaySystems paySystems, long attempt){
        if (((sbol.getVisibility() == View.GONE) || (attempt > 0)) && (attempt < 3)) {
            Log.i(TAG, "showSbol: >> " + attempt);
            qrCodeSbol.setAlpha(0);
            qrCodeSbol.setVisibility(View.GONE);
            // Shows the terms of the purchase that this pay system pays for and fills the {amount}
            // and {packet_name} placeholders of its how-to-use text.
            for (PurchaseOffer.Purchase purchase : this.purchaseOffer.purchases) {
                if (purchase.getStringId().equals(paySystems.purchaseTypeId)) {
                    showPrice(purchase);
                    String text = paySystems.howToUsePacket
                            .replace("{amount}", Constants.amount(purchase.amount))
                            .replace("{packet_name}", purchase.title);
                    qrcodeDescription.setText(text);
                }
            }
            Metrics.page("qrcode", tariff.getId());

            // Keys are blocked for the 300 ms fade-in, and focus moves to the phone button once
            // the panel is fully shown.
            WinTools.blockKeyEvents(true);
            new Handler().postDelayed(()->WinTools.blockKeyEvents(false), 300);
            sbol.setAlpha(0);
            sbol.setVisibility(View.VISIBLE);
            sbol.animate().alpha(1).setDuration(300).start();
            new Handler().postDelayed(()->buttonPhone.requestFocus(), 300);

            Log.i(TAG, "showSbol: >> " + attempt + " purchaseOffer.transaction");

            purchaseOffer.transaction(paySystems, new PurchaseOffer.Transaction.loadOne() {
                @Override
                public void onLoad(PurchaseOffer.Transaction items) {
                    Log.i(TAG, "showSbol: >> " + attempt + " purchaseOffer.transaction onLoad");
                    // Removes the trailing slash from a base ending in "/v2/" and appends the
                    // transaction's qrcodeUrl to it.
                    String api = DataSource.getTransport().getApi().replace("/v2/", "/v2");
                    String qrcode = api + items.qrcodeUrl;
                    Log.i(TAG, "qrcode: " + qrcode);
                    showQrImage(qrcode, qrCodeSbol, paySystems.getId());

                    action("hide_main_loader", 0);

                    // Registers the transaction with the global manager and locally, so a later
                    // transaction_info event with this id can complete the payment.
                    TransactionManager.getInstance().addTransaction(items);
                    transactions.put(items.getStringId(), items);
                }

                @Override
                public void onError(int code, Message message) {
                    Log.i(TAG, "showSbol: >> " + attempt +" purchaseOffer.transaction onError");
                    GlobalVar.GlobalVars().error(message, code);
                    action("hide_main_loader", 0);
                    // Retries after one second, but only while the panel is still open; closing
                    // the panel ends the retry chain.
                    new Handler().postDelayed(()-> {
                        if (sbol.getVisibility() == View.VISIBLE) {
                            showSbol(paySystems, attempt + 1);
                        }
                    },1000);
                }
            });
        }
    }

    private void showQrImage(final String qrcode, final ImageView view, final long ps){
        showQrImage(qrcode, view, ps, 0);
    }

    /**
     * Loads the QR image with a 30 s timeout. Each failure retries after 50 ms, up to attempt 5,
     * so a dead URL gets six loads. After the last failure, the view is just made visible and
     * nothing more is loaded.
     */
    private void showQrImage(final String qrcode, final ImageView view, final long ps, final int attempt){
        Log.i(TAG, "showSbol: > showQrImage: " + qrcode + " ps: " + ps);
        if (attempt > 5) {
            view.setVisibility(View.VISIBLE);
            return;
        }
        // The image stays transparent until onResourceReady fades it in over 500 ms.
        view.setAlpha(0);

        GlideToVectorYou
                .init()
                .with(view.getContext())
                .withListener(new GlideToVectorYouListener() {
                    @Override
                    public void onLoadFailed() {
                        Metrics.event("qrcode_error", ps);
                        Log.i(TAG, "showSbol: > onLoadFailed");
                        new Handler().postDelayed(()->{
                                showQrImage(qrcode, view, ps, attempt + 1);
                            }, 50);
                    }
                    @Override
                    public void onResourceReady() {
                        Log.i(TAG, "showSbol: > onResourceReady");
                        Log.i(TAG, "onResourceReady");
                        view.setVisibility(View.VISIBLE);
                        view.animate().setDuration(500).alpha(1).start();
                    }
                })
                .getRequestBuilder()
                .timeout(30000)
                .load(Uri.parse(qrcode))
                .into(view);
    }

    public boolean getPaymentSuccess(){
        return paymentSuccess;
    }

    /**
     * res is the value of an on_activity_result event, mapped to an ActivityResult.
     * payment_success closes the dialog as paid. payment_restart re-runs the last chosen pay
     * system, including its price-change confirmation. Other values are ignored.
     */
    protected void onActivityResult(long res) {
        if (!Metrics.getCurrentPage().equals("offer")) {
            Metrics.back("offer", tariff.getId());
        }
        ActivityResult r = ActivityResult.getValue((int) res);
        switch (r){
            case payment_success:
                Metrics.event("pay_success", tariff.getId());
                paymentSuccess = true;
                dismiss();
                break;
            case payment_restart:
                if (paySystemsCurrent != null) {
                    Metrics.event("pay_restart", tariff.getId());
                    pay(paySystemsCurrent);
                }
                break;
        }
    }

    public PurchaseOffer.TransactionInfo getTransactionInfo(){
        return transactionInfo;
    }

    @Override
    protected void onEvent(String name, long value, Intent data) {
        super.onEvent(name, value, data);
        switch (name) {
            case "on_activity_result":
                onActivityResult(value);
                break;
            case "transaction_info":
                // The event succeeds only when its status is "complete" and its id matches a
                // transaction this dialog created; info for other transactions is ignored.
                PurchaseOffer.TransactionInfo transactionInfo = (PurchaseOffer.TransactionInfo)data.getSerializableExtra("obj");
                if ((transactionInfo != null) && (transactions.get(transactionInfo.getStringId()) != null) && "complete".equals(transactionInfo.status)) {
                    this.transactionInfo = transactionInfo;
                    Metrics.event("pay_success", tariff.getId());
                    paymentSuccess = true;
                    dismiss();
                }
                break;
        }
    }

    @Override
    public void call(String method, long value, JObject data){
        super.call(method, value, data);
    }

    protected void qrCode(final PurchaseOffer.PaySystems paySystems){
        qrCode(paySystems, 0);
    }

    /**
     * Fills the inline QR code. qrCodeUse blocks overlapping requests, and attempt > 2 stops
     * retries, so there are at most three requests, 5 s apart. Both callbacks clear the flag and
     * hide the loader before any retry.
     */
    protected void qrCode(final PurchaseOffer.PaySystems paySystems, int attempt) {
        if ((qrCodeUse) || (attempt > 2))
            return;
        qrCodeUse = true;
        qrCode.setAlpha(0);
        action("show_main_loader", 0);

        purchaseOffer.transaction(paySystems, new PurchaseOffer.Transaction.loadOne() {
            @Override
            public void onLoad(PurchaseOffer.Transaction items) {
                String api = DataSource.getTransport().getApi().replace("/v2/", "/v2");
                String qrcode = api + items.qrcodeUrl;
                Log.i(TAG, "qrcode: " + qrcode);
                showQrImage(qrcode, qrCode, paySystems.getId());

                TransactionManager.getInstance().addTransaction(items);
                transactions.put(items.getStringId(), items);

                qrCodeUse = false;
                action("hide_main_loader", 0);
            }
            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, code);
                action("hide_main_loader", 0);
                qrCodeUse = false;
                new Handler().postDelayed(()-> qrCode(paySystems, attempt + 1), 5000);
            }
        });
    }

    /**
     * Builds a title from the amount, the purchase title and the next payment date (time 0 when
     * there is none), then starts PaymentActivity with request code 100. The pay system and offer
     * go along as extras.
     */
    protected void shortUrl(PurchaseOffer.PaySystems ps) {
        PurchaseOffer.Purchase purchase = purchaseOffer.getPurchases(ps.purchaseTypeId);
        final String title = WinTools.getContext().getString(
                R.string.purchase_payment_card_offer,
                Constants.amount(purchase.amount),
                purchase.title,
                TimeFunc.dayHumanFormat().format((purchase.nextPayment == null) ? 0  : purchase.nextPayment.nextPayAt)
        );

        final Activity activity = (Activity) getActivity();
        final Intent intent = new Intent(activity, PaymentActivity.class);

        intent.putExtra("TITLE", title);
        intent.putExtra("PAYSYSTEM", ps);
        intent.putExtra("PURCHASE_OFFER", purchaseOffer);
        activity.startActivityForResult(intent, 100);
    }

    /**
     * Opens a PhoneDialog for the chosen pay system's purchase. When it closes, its transaction
     * info is copied here and keys are blocked for 50 ms so the closing key does not act on this
     * dialog.
     */
    protected void phone(PurchaseOffer.PaySystems ps) {
        final PhoneDialog paymentDialog = new PhoneDialog((EventsActivity) getActivity());
        final PurchaseOffer.Purchase purchase = purchaseOffer.getPurchases(ps.purchaseTypeId);

        paymentDialog.setPrice(purchase.amount);
        paymentDialog.setTitleView(WinTools.getContext().getString(
                R.string.settings_payment_sbol_offer,
                Constants.amount(purchase.amount),
                purchase.title, TimeFunc.dayHumanFormat().format((purchase.nextPayment == null) ? 0  : purchase.nextPayment.nextPayAt)
        ));

        paymentDialog.setPaySystems(purchaseOffer, ps);
        paymentDialog.setOnDismissListener((d) -> {
            transactionInfo = paymentDialog.getTransactionInfo();

            WinTools.blockKeyEvents(true);
            new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 50);

            // A completed payment closes the offer. Otherwise, metrics go back to the QR page or
            // the offer page, and focus returns to the phone button or the clicked list button,
            // depending on whether the QR panel is open.
            if (paymentDialog.isPaymentComplete()) {
                paymentSuccess = true;
                dismiss();
            } else {
                if (sbol.getVisibility() == View.VISIBLE)
                    Metrics.back("qrcode", tariff.getId());
                else
                if (!Metrics.getCurrentPage().equals("offer"))
                    Metrics.back("offer", tariff.getId());

                if (sbol.getVisibility() == View.VISIBLE)
                    buttonPhone.requestFocus();
                else {
                    restoreFocus();
                }
            }
        });

        paymentDialog.show();
    }

    /**
     * The only place that clears isShowing and performs the real dismissal; dismiss() calls it
     * after its fade-out.
     */
    protected void superDismiss() {
        isShowing = false;
        super.dismiss();
    }

    @Override
    public void dismiss(){
        // The global transaction manager is reset at once, before the 500 ms fade-out ends.
        TransactionManager.getInstance().reset();

        if (buttonList != null) {
            // The fragment is removed after the fade, with commitAllowingStateLoss, so the commit
            // does not fail if the activity has already saved its state.
            new Handler().postDelayed(() -> {
                ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().remove(buttonList).commitAllowingStateLoss();
            }, 500);
        }

        if (baseMainView != null)
            baseMainView.animate().setDuration(500).alpha(0f).start();

        new Handler().postDelayed(() -> {
            superDismiss();
        }, 500);
    }

}
