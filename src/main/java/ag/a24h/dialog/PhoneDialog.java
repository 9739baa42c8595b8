/*
 * Collects a ten-digit phone number on an on-screen keyboard, runs a payment with it, and then
 * shows progress and the outcome full screen. onCreate wires the buttons, pre-fills value from the
 * user's phone, and either waits for the pay button or calls pay() at once. With paySystems set,
 * pay() creates a purchase-offer transaction and learns its status from "transaction_info" events
 * routed to process(). Otherwise payMany() loads account pay info, and showResult() polls that
 * transaction every five seconds. Both paths end in showOk() or showFail(), while keyboard and
 * voice events feed value through showValue().
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.PayForms;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.api.billing.TransactionManager;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.tools.Constants;
import ag.a24h.widgets.keyboard.KeyView;
import ag.a24h.widgets.keyboard.KeyboardFragment;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class PhoneDialog extends EventDialog {
    private final static String TAG = PhoneDialog.class.getSimpleName();
    protected TextView mMessage;
    protected TextView mSupport;
    protected View loader;
    protected View phone;
    protected TextView valueView;
    protected Button closeButton;
    protected TextView placeHolder;
    protected Button extButton;
    protected Button payButton;
    protected Users.Account.PayInfo payInfo;
    protected KeyboardFragment keyboardFragment;
    /**
     * Set to true only by cancel() and reset by show(), so getIsCancel() lets a caller tell a user
     * cancel apart from a plain dismiss.
     */
    protected boolean cancel = false;
    /**
     * Cleared in dismiss(); showResult() checks it on every pass, which ends the five-second
     * polling loop once the dialog closes.
     */
    private boolean checkProcess = true;
    /**
     * Set only by showOk(). Once true, dispatchKeyEvent closes on Enter and no longer asks for
     * confirmation on Back.
     */
    protected boolean paymentComplete = false;

    /**
     * Static and shared by every instance; when false, pay() returns at once and no payment
     * request is made.
     */
    public static boolean Available = true;

    public PhoneDialog(EventsActivity _activity) {
        super(_activity);
    }

    protected String titleView;

    public boolean getIsCancel() {
        return cancel;
    }

    public void setTitleView(String titleView) {
        this.titleView = titleView;
    }

    // все настройки и кнопки
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_phone);
        mMessage = findViewById(R.id.messageTextResult);
        mSupport = findViewById(R.id.support);
        loader = findViewById(R.id.loader);
        phone = findViewById(R.id.phoneImage);
        closeButton = findViewById(R.id.button_close);
        String email = Users.user.provider.landing.support.email;
        String phone = Users.user.provider.landing.support.url;
        if (Users.user.provider.landing.support.phone != null) {
            email = Users.user.provider.landing.support.email;
            phone = Users.user.provider.landing.support.phone;
        }
        // The support line is formatted from the provider's support email and its phone, or its
        // url when no phone is set, through the payment_phone_support string.
        mSupport.setText(WinTools.getContext().getString(R.string.payment_phone_support, email, phone));

        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }

        payButton = findViewById(R.id.btnNext);
        valueView = findViewById(R.id.value);
        placeHolder = findViewById(R.id.value2);
        if (titleView != null) {
            ((TextView) findViewById(R.id.title)).setText(titleView);
        }

        extButton = findViewById(R.id.btnExit);

        extButton.setOnFocusChangeListener((view, b) -> {
            if ("settings_payment_phone".equals(Metrics.getCurrentPage())) {
                Metrics.event("focus_cancel");
            }
        });
        extButton.setOnClickListener(view -> {
            if ("settings_payment_phone".equals(Metrics.getCurrentPage())) {
                Metrics.event("click_cancel");
            }
            cancel();
        });
        closeButton.setOnClickListener(v -> {
            if ("settings_payment_phone".equals(Metrics.getCurrentPage())) {
                Metrics.event("click_close");
            }
            dismiss();
        });

        // The keyboard fragment is looked up in the current activity, not in the dialog. If the
        // activity or the fragment is missing, the keyboard is left as it was.
        EventsActivity activity = (EventsActivity) WinTools.CurrentActivity();
        if (activity != null) {
            keyboardFragment = (KeyboardFragment) activity.getSupportFragmentManager().findFragmentById(R.id.keyboard);
            if (keyboardFragment != null) {
                keyboardFragment.setNumberSmall(true);
                keyboardFragment.setKeyboard(getContext().getString(R.string.start_phone));
                keyboardFragment.setActive(true, true);
            }
        }
        if (Users.user != null) {
            // A null phone becomes an empty value. A stored number longer than 10 characters loses
            // only its first character, so an 11-character number becomes the 10 that showValue
            // and the pay button expect.
            value = (Users.user.phone == null) ? "" : Users.user.phone;
            if (value.length() > 10) value = value.substring(1);
            showValue();
        }

        // There are three cases. Forms with a phone step wait for the pay button. Forms without
        // one hide the input and pay immediately. Without forms but with paySystems, the code
        // waits for the button. If neither is set, the pay button gets no click handler.
        if (payForms != null) {
            if (payForms.hasPhone()) {
                payButton.setOnClickListener(v -> {
                    Metrics.event("click_pay");
                    findViewById(R.id.inputPhone).setVisibility(View.GONE);
                    findViewById(R.id.result).setVisibility(View.VISIBLE);
                    pay();
                });
            } else {
                findViewById(R.id.inputPhone).setVisibility(View.GONE);
                findViewById(R.id.result).setVisibility(View.VISIBLE);
                pay();
            }
        } else {
            if (paySystems != null) {
                payButton.setOnClickListener(v -> {
                    Metrics.event("click_pay");
                    findViewById(R.id.inputPhone).setVisibility(View.GONE);
                    findViewById(R.id.result).setVisibility(View.VISIBLE);
                    pay();
                });
            }
        }
        payButton.setOnFocusChangeListener((view, b) -> {
            if ("settings_payment_phone".equals(Metrics.getCurrentPage())) {
                Metrics.event("focus_pay");
            }
        });
        // Focus goes to the pay button, which showValue() has already disabled unless the value is
        // exactly 10 characters.
        payButton.requestFocus();
    }

    protected String value;
    protected PurchaseOffer.TransactionInfo transactionInfo;

    public String getValue() {
        return value;
    }

    public PurchaseOffer.TransactionInfo getTransactionInfo() {
        return transactionInfo;
    }

    /**
     * Handles statuses from the purchase-offer path. In progress shows the transaction id and the
     * number masked into "+7 (000) 000-00-00", with focus on close. phone_cancel cancels the
     * dialog. complete stores the info, returns it to the activity as a payment_success result
     * under the "obj" extra, and shows success. Any other status is ignored.
     */
    protected void process(PurchaseOffer.TransactionInfo transactionInfo) {
        switch (transactionInfo.status) {
            case "in_progress":
            case "pre_complete":
                mMessage.setVisibility(View.VISIBLE);
                mSupport.setVisibility(View.VISIBLE);
                loader.setVisibility(View.GONE);
                phone.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
                closeButton.requestFocus();

                if (Users.user != null) {
                    mMessage.setText(getContext().getString(R.string.payment_phone_message, transactionInfo.getStringId(), GlobalVar.maskedText2("+7 (000) 000-00-00", this.value)));
                }
                break;
            case "phone_cancel":
                cancel();
                break;
            case "complete":
                this.transactionInfo = transactionInfo;
                Intent intent = new Intent();
                intent.putExtra("obj", transactionInfo);
                mMessage.setText(transactionInfo.statusDescription);
                getActivity().getActivity().setResult(ActivityResult.payment_success.index(), intent);
                showOk();
                break;
        }
    }


    @Override
    protected void onEvent(String className, long param1, Intent param2) {
        super.onEvent(className, param1, param2);
        switch (className) {
            case "transaction_info":
                // An update is applied only after pay() has set current and only when the ids
                // match, so events for other transactions are dropped.
                if (current != null) {
                    PurchaseOffer.TransactionInfo r = (PurchaseOffer.TransactionInfo) param2.getSerializableExtra("obj");
                    if (r != null && r.getStringId().equals(current.getStringId())) {
                        process(r);
                    }
                }
                break;
            case "voice_input_value":
                Name name = (Name) param2.getSerializableExtra("obj");
                if (name != null) {
                    // Voice input replaces the whole value, and the 10-character limit used for
                    // typed keys is not applied here.
                    this.value = name.name;
                    showValue();
                }
                break;
            case "inputKey":
                KeyView keyView = (KeyView) param2.getSerializableExtra("obj");
                if (keyView != null) {
                    if (keyView.code == KeyEvent.KEYCODE_DEL) {
                        // Delete on an empty value does nothing. Emptying the value by deleting
                        // emits the shift_up action.
                        if (this.value.length() > 0) {
                            this.value = this.value.substring(0, this.value.length() - 1);
                            if (this.value.length() == 0) action("shift_up", 0);
                        }
                    } else {
                        if ("settings_payment_phone".equals(Metrics.getCurrentPage())) {
                            Metrics.eventUnique("add_char");
                        }
                        String value = keyView.showValue();
                        // A nonzero param1 upper-cases the key label. The appended result is
                        // accepted only up to 10 characters: with 10 digits already entered,
                        // another key is dropped and shift_down is not emitted.
                        if (param1 != 0) {
                            value = value.toUpperCase();
                        }
                        value = this.value + value;
                        // ограничитель на телефон
                        if (value.length() <= 10) {
                            this.value = value;
                            action("shift_down", 0);
                        }
                    }
                    // The value is redrawn even when the key was rejected.
                    showValue();
                }
                break;
        }
    }

    @Override
    public void cancel() {
        // The flag is set before super.cancel(), so anything reacting to the cancel already sees
        // it as true.
        cancel = true;
        super.cancel();
    }

    @Override
    public void show() {
        // This page name gates the focus and click metrics in the listeners. Resetting cancel lets
        // a reused dialog start out uncancelled.
        Metrics.pageIndex("settings_payment_phone");
        cancel = false;
        super.show();
    }

    /**
     * разобрать значение в отображение и скрин.
     **/
    protected void showValue() {
        // Walks the mask. Each '0' takes the next character of value into both outputs; once value
        // runs out, the placeholder keeps the mask character. Other mask characters always go to
        // the placeholder, but into the result only while characters remain. For a mask like
        // "00-00" and a value of "123", the result is "12-3" and the placeholder is "12-30".
        if (getActivity() == null) return;
        String mask = getContext().getString(R.string.phone_mask_show);
        StringBuilder result = new StringBuilder();
        StringBuilder placeholder = new StringBuilder();
        int index = 0;
        for (int i = 0; i < mask.length(); i++) {
            if (mask.startsWith("0", i)) {
                if (value.length() > index) {
                    placeholder.append(value.charAt(index));
                    result.append(value.charAt(index++));
                } else {
                    placeholder.append(mask.charAt(i));
                }
            } else {
                placeholder.append(mask.charAt(i));
                if (value.length() > index) result.append(mask.charAt(i));
            }
        }
        valueView.setText(result.toString());
        placeHolder.setText(placeholder.toString());
        // Paying is possible only at exactly 10 characters, and focus jumps to the pay button at
        // that point.
        payButton.setEnabled(value.length() == 10 ? true : false);
        if (value.length() == 10) {
            payButton.requestFocus();
        }
    }

    @Override
    public void dismiss() {
        // The flag is cleared first so a polling callback still pending stops. The keyboard_phone
        // fragment is removed with commitAllowingStateLoss, so the removal also goes through after
        // the activity has saved its state.
        checkProcess = false;
        if (getActivity() != null) {
            FragmentManager fm;
            fm = ((EventsActivity) getActivity()).getSupportFragmentManager();
            Fragment f = fm.findFragmentById(R.id.keyboard_phone);
            if (f != null) {
                FragmentTransaction trans = fm.beginTransaction();
                trans.remove(f);
                trans.commitAllowingStateLoss();
            }
        }
        super.dismiss();
    }

    protected PayForms payForms;
    protected PurchaseOffer.PaySystems paySystems;
    protected PurchaseOffer purchaseOffer;

    /**
     * Passed to loadPayInfoPhone and loadPayInfoLink, and formatted into the success message in
     * showResult().
     */
    protected float price;

    /**
     * Must be called before the dialog is created, because onCreate reads payForms to decide
     * between auto-paying and waiting for the button.
     */
    public PhoneDialog setPayForms(PayForms _payForms) {
        payForms = _payForms;
        return this;
    }

    public PhoneDialog setPrice(float _price) {
        price = _price;
        return this;
    }

    /**
     * Setting paySystems switches pay() to the purchase-offer path. Like setPayForms, it must be
     * called before onCreate runs.
     */
    public void setPaySystems(PurchaseOffer _purchaseOffer, PurchaseOffer.PaySystems _paySystems) {
        purchaseOffer = _purchaseOffer;
        paySystems = _paySystems;
    }

    protected PurchaseOffer.Transaction current;

    protected void pay() {
        if (!Available) return;
        if (paySystems == null) {
            payMany();
        } else {
            // The number is sent with the phone_pref prefix under the "phone" key.
            paySystems.data.put("phone", WinTools.getString(R.string.phone_pref) + value);
            purchaseOffer.transaction(paySystems, new PurchaseOffer.Transaction.loadOne() {
                @Override
                public void onLoad(final PurchaseOffer.Transaction _data) {
                    TransactionManager manager = TransactionManager.getInstance();
                    // Storing current is what lets onEvent match later transaction_info events.
                    // The status itself arrives through TransactionManager, not through this
                    // callback.
                    current = _data;
                    manager.addTransaction(_data);
                }

                @Override
                public void onError(int code, Message message) {
                    // A missing message or error shows empty text. Accept restores the previous
                    // page metric and retries pay(); cancel closes the dialog.
                    Metrics.pageIndex("settings_payment_phone_error");
                    BaseDialog.confirmError(
                            paySystems.title,
                            message == null || message.error == null ? "" : message.error.message,
                            WinTools.getString(R.string.payment_error_continue),
                            WinTools.getString(R.string.payment_cancel),
                            new BaseDialog.ConfirmAction() {
                                @Override
                                public void onAccept() {
                                    Metrics.backLast();
                                    pay();
                                }

                                @Override
                                public void onCancel() {
                                    dismiss();
                                }
                            }
                    ).show();

                }
            });
        }
    }


    protected void payMany() {

        // Returns silently without a user or accounts; the result view stays visible with no
        // request made.
        if (Users.user == null || Users.user.accounts == null) return;

        // The callback is shared by both branches. Success stores payInfo and starts polling. An
        // error shows its message, or payment_error_repeat when no message is given.
        Users.Account.PayInfo.load callback = new Users.Account.PayInfo.load() {
            @Override
            public void onLoad(Users.Account.PayInfo _data) {
                payInfo = _data;
                Log.i(TAG, "url:" + payInfo.full_url);
                showResult();
            }

            @Override
            public void onError(int code, Message message) {
                if (message == null || message.error == null)
                    showFail(WinTools.getString(R.string.payment_error_repeat));
                else
                    showFail(message.error.message);
            }
        };

        // Both branches charge the first account. The card branch uses the first saved card; with
        // no cards, nothing is requested and the loader stays visible.
        if (payForms.hasPhone()) {
            Users.user.accounts[0].loadPayInfoPhone(this.payForms,
                    WinTools.getString(R.string.phone_pref) + value, price, callback);

        } else {
            loader.setVisibility(View.VISIBLE);
            if (Users.cards != null && Users.cards.length > 0) {
                Users.Card c = Users.cards[0];
                Users.user.accounts[0].loadPayInfoLink(
                        c.id,
                        price,
                        callback);
            }
        }
    }

    private void showFail(String message) {
        // Runs only while the dialog is still attached. It replaces the done image with the
        // warning icon and pushes the message down by a scaled 120 px.
        if (getActivity() != null) {
            Metrics.event("settings_payment_process_fail", 0);
            loader.setVisibility(View.GONE);
            findViewById(R.id.done).setVisibility(View.VISIBLE);
            findViewById(R.id.button_close).setVisibility(View.VISIBLE);
            findViewById(R.id.button_close).requestFocus();
            ((ImageView) findViewById(R.id.done)).setImageDrawable(getContext().getResources().getDrawable(R.drawable.warning));
            mMessage.setText(message);
            mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
        }
    }

    private void showResult() {
        // Each pass reschedules itself through a Handler on the calling thread's looper 5000 ms
        // later while the status is in_progress or pre_complete. It stops when dismiss() clears
        // checkProcess or when the status changes.
        if (!checkProcess) return;
        // опрашиваем статус транзакции каждые 5 секунд, пока она в обработке
        payInfo.transaction.info(new Users.Account.Transaction.loadOne() {
            @Override
            public void onLoad(Users.Account.Transaction result) {
                Log.i(TAG, "url:" + result.status);
                if (result.status.equals("in_progress") || result.status.equals("pre_complete")) {
                    final Handler handler = new Handler();
                    handler.postDelayed(() -> showResult(), 5000);
                    mMessage.setVisibility(View.VISIBLE);

                    if (payForms.hasPhone()) {
                        mMessage.setText(getContext().getString(R.string.payment_phone_message, result.getStringId(), GlobalVar.maskedText2("+7 (000) 000-00-00", value)));
                    } else {
                        ((FrameLayout.LayoutParams) loader.getLayoutParams()).setMargins(0, GlobalVar.scaleVal(380), 0, 0);
                        mMessage.setText(getContext().getString(R.string.payment_card_message, result.getStringId()));
                    }
                } else
                    loader.setVisibility(View.GONE);

                if (result.status.equals("complete")) {
                    mMessage.setText(getContext().getResources().getString(R.string.payment_phone_message_ok, Constants.amount(price)));
                    showOk();
                }
            }

            @Override
            public void onError(int code, Message message) {
                // An error only reports through GlobalVar and does not reschedule, which ends
                // polling.
                GlobalVar.GlobalVars().error(message, 4);
            }
        });
    }

    public boolean isPaymentComplete() {
        return paymentComplete;
    }

    private void showOk() {
        ((FrameLayout.LayoutParams) mMessage.getLayoutParams()).setMargins(0, GlobalVar.scaleVal(392), 0, 0);
        // Marks completion so dispatchKeyEvent handles Enter as close and no longer asks for
        // confirmation on Back.
        paymentComplete = true;
        Metrics.event("settings_payment_process_ok");
        loader.setVisibility(View.GONE);
        findViewById(R.id.done).setVisibility(View.VISIBLE);
        findViewById(R.id.button_close).setVisibility(View.VISIBLE);
        findViewById(R.id.button_close).requestFocus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean r = false;
        // Only key-up events are handled. After completion, Enter closes the dialog. While the
        // input is hidden and payment is unfinished, Back asks for confirmation: accept cancels,
        // and reject restores the page metric. Consumed events skip super.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (paymentComplete && GlobalVar.isEnter(event)) {
                Metrics.event("click_close");
                dismiss();
                r = true;
            }

            if (findViewById(R.id.inputPhone).getVisibility() == View.GONE && !paymentComplete && GlobalVar.isBack(event)) {
                Metrics.pageIndex("phone_exit_confirm");
                BaseDialog.confirm(
                        WinTools.getString(R.string.cancel_payment_tile),
                        WinTools.getString(R.string.cancel_payment_message),
                        WinTools.getString(R.string.cancel_payment_message_cancel),
                        WinTools.getString(R.string.cancel_payment_message_ok),
                        new BaseDialog.ConfirmAction() {
                            @Override
                            public void onAccept() {
                                cancel();
                            }

                            @Override
                            public void onCancel() {
                                Metrics.backPage();
                            }
                        }
                ).show();
                r = true;
            }
        }
        return r || super.dispatchKeyEvent(event);
    }
}
