/*
 * Collects a money amount typed on an on-screen keyboard, whose keys arrive as inputKey events,
 * and exposes it as text or as a float after the dialog closes. onEvent edits the shared value
 * string, and showValue redraws it and enables Next only for a positive amount. The bool resource
 * fraction_money decides whether characters can be added at all. show resets the cancel flag and
 * opens the payment metrics page. cancel sets the flag, and dismiss removes the keyboard fragment
 * from the activity; Dialog's cancel runs dismiss too.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.common.EventsActivity;
import ag.a24h.widgets.keyboard.KeyView;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class AmountDialog extends EventDialog {

    private static final String TAG = "AmountDialog";
    protected boolean cancel = false;
    /**
     * Exclusive length limit for value: 0 unless fraction_money is set, then 8, so at most seven
     * characters can be typed.
     */
    protected int maxValue = 0;
    protected boolean fractionMoney = false;
    protected String value = "";
    protected Button btnExit;
    protected Button btnNext;

    protected TextView currency;
    protected ImageView currencyImage;

    public AmountDialog(EventsActivity activity) {
        super(activity);
    }

    @Override
    public boolean isCancel() {
        return cancel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_amount);
        fractionMoney = getContext().getResources().getBoolean(R.bool.fraction_money);

        currency = findViewById(R.id.currency);
        currencyImage = findViewById(R.id.currency_image);


        // A known network currency other than the sign literal is shown as text. Otherwise the
        // image is shown, including when no network or currency is available.
        if (Users.network != null && Users.network.currency != null && !"₽".equals(Users.network.currency.utfNAME)) {
            Log.i(TAG, "currency: " + Users.network.currency.utfNAME);
            currency.setText(Users.network.currency.utfNAME);
            currencyImage.setVisibility(View.GONE);
        } else {
            Log.i(TAG, "currency: image ");
            currency.setVisibility(View.GONE);
            currencyImage.setVisibility(View.VISIBLE);
        }

        if (fractionMoney) maxValue = 8;


        Window window = getWindow();
        if (window != null) {

            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }

        btnExit = findViewById(R.id.btnExit);
        btnNext = findViewById(R.id.btnNext);

        btnExit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && "settings_payment_balance_start".equals(Metrics.getCurrentPage())) {
                Metrics.event("focus_cancel");
            }
        });
        btnExit.setOnClickListener(v -> {
            if ("settings_payment_balance_start".equals(Metrics.getCurrentPage())) {
                Metrics.event("click_cancel");
            }
            cancel = true;
            cancel();
        });
        btnNext = findViewById(R.id.btnNext);

        btnNext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && "settings_payment_balance_start".equals(Metrics.getCurrentPage())) {
                    Metrics.event("focus_next");
                }
            }
        });

        btnNext.setOnClickListener(v -> {
            if ("settings_payment_balance_start".equals(Metrics.getCurrentPage())) {
                Metrics.event("click_next");
            }

            dismiss();
        });

        showValue();
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns 0 when value does not parse; for example, an empty value throws inside parseFloat
     * and yields 0f.
     */
    public Float getValueFloat() {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return 0f;
    }

    @Override
    protected void onEvent(String name, long keyCode, Intent intent) {
        super.onEvent(name, keyCode, intent);

        if ("inputKey".equals(name)) {
            KeyView item = (KeyView) intent.getSerializableExtra("obj");
            if (item != null) {
                if (item.code == KeyEvent.KEYCODE_DEL) {

                    // Delete drops the last character and does nothing on an empty value.
                    if (value.length() > 0) value = value.substring(0, value.length() - 1);
                } else {
                    // проверить на разделитель, если есть, то больше не вводить!
                    if (item.code == KeyEvent.KEYCODE_COMMA && value.contains(item.showValue()))
                        return;

                    // The candidate is kept only if its two-decimal form is at least as long. For
                    // example, 12.3 formats to 12.30 and is kept, while 12.345 formats to 12.35
                    // and is rejected. A candidate that does not parse is dropped.
                    String value1 = value + item.showValue();
                    // если больше допустимой длины, то не добавлять
                    if (value1.length() < maxValue && fractionMoney) {
                        try {
                            String value2 = String.format("%.2f", Float.parseFloat(value1));
                            if ((value2.length()) >= (value1.length()))
                                value = value1;
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Counted for every non-delete key that gets past the separator check, even
                    // when the character itself was rejected.
                    Metrics.eventUnique("add_char");
                }
                showValue();
            }
        }
    }

    protected void showValue() {
        TextView t = findViewById(R.id.value);
        t.setText(value);
        // Next is enabled and focusable only for a non-empty value above zero, so 0 or 0.00 keeps
        // it off.
        btnNext.setEnabled(value.length() > 0 && Float.parseFloat(value) > 0);
        btnNext.setFocusable(value.length() > 0 && Float.parseFloat(value) > 0);

        findViewById(R.id.placeholder).setVisibility(value.length() > 0 ? View.GONE : View.VISIBLE);
        Log.i(TAG, "value:" + value);
    }

    @Override
    public void show() {
        Metrics.pageIndex("settings_payment_balance_start");
        // Resetting here lets a reused dialog report a fresh result from isCancel.
        cancel = false;
        super.show();
    }

    @Override
    public void cancel() {
        // Set here as well as in the Exit listener, so a back-key cancel also makes isCancel
        // return true.
        cancel = true;
        super.cancel();
    }

    @Override
    public void dismiss() {
        // убрать фрагмент клавиатуры
        if (getActivity() != null) {
            // The keyboard fragment is found in the activity's fragment manager under
            // R.id.keyboard. commitAllowingStateLoss lets the removal go through even after the
            // activity has saved its state.
            FragmentManager fm = ((EventsActivity) getActivity()).getSupportFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.keyboard);
            if (fragment != null) {
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commitAllowingStateLoss();
                Log.i(TAG, "pay fragmentTransaction");
            }
        }
        super.dismiss();
    }

}
