/*
 * Collects a digit string for a payment step, accepting input from an on-screen keyboard child
 * fragment, the remote's number keys and voice input. Every input path changes value and then
 * calls showValue, which also decides whether Next can be used. All paths keep value within
 * maxValue characters. Next passes the value to pay, which here only logs and counts the click;
 * subclasses override it to go on.
 */
package ag.a24h.settings2.widgets;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.Base24hFragment;
import ag.a24h.widgets.keyboard.KeyView;
import ag.a24h.widgets.keyboard.KeyboardFragment;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Numeric input page of the older settings (amount of a top-up, phone of a phone payment): an
 * on-screen digit keyboard types value, shown in valueShow; Next calls pay, Cancel closes the
 * page. Subclasses set the title, the limit (maxValue) and how the value is shown (showValue).
 */
public abstract class PaymentInputFragment extends Base24hFragment {
    protected static final String TAG = PaymentInputFragment.class.getSimpleName();

    /** The typed value (digits only). */
    protected String value = "";
    /** Longest value accepted. */
    protected int maxValue = 7;

    protected TextView valueShow;
    protected View btnNext;
    protected View btnExit;
    protected TextView paymentAccess;
    protected KeyboardFragment keyboardFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_payment_input, container, false);
        init();
        valueShow = mMainView.findViewById(R.id.value);
        btnNext = mMainView.findViewById(R.id.btnNext);
        btnExit = mMainView.findViewById(R.id.btnExit);
        paymentAccess = mMainView.findViewById(R.id.payment_access);

        // Next does nothing while value is empty, and the button always passes change as false.
        btnNext.setOnClickListener(v -> {
            if (!value.isEmpty()) pay(false);
        });
        btnExit.setOnClickListener(v -> {
            if (getActivity() != null) getActivity().finish();
        });

        // The keyboard's key presses are handled in onEvent as the "inputKey" and "longInputKey"
        // events, each carrying a KeyView.
        keyboardFragment = new KeyboardFragment(getString(R.string.key_num), getString(R.string.key_num), false);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.keyboard, keyboardFragment)
                .commitAllowingStateLoss();
        // Runs with an empty value, so Next starts out disabled and not focusable.
        showValue();
        new Handler().postDelayed(this::focus, 100);
        return mMainView;
    }

    /**
     * Shows value; Next is available once something is typed.
     */
    protected void showValue() {
        if (valueShow != null) valueShow.setText(value);
        if (btnNext != null) {
            btnNext.setEnabled(!value.isEmpty());
            // Focusability follows the enabled state so the D-pad cannot land on Next while
            // nothing is typed.
            btnNext.setFocusable(!value.isEmpty());
        }
    }

    /**
     * Next was pressed; change is true when the payment also keeps the card for later payments.
     * Subclasses open the next page.
     */
    protected void pay(boolean change) {
        Log.i(TAG, "pay: " + value + " change: " + change);
        Metrics.event("click_pay", 0L);
    }

    protected void input(String text) {
        String v = value + text;
        // Extra input past the limit is dropped, not cut: with maxValue 7 and value "1234567",
        // typing "8" gives "12345678", which is longer than 7, so value stays unchanged.
        if (v.length() <= maxValue) {
            value = v;
            showValue();
        }
    }

    protected void delete(boolean all) {
        // Deleting from an empty value changes nothing and does not redraw.
        if (value.isEmpty()) return;
        // all clears the whole value (a long press on delete); otherwise one trailing character
        // goes.
        value = all ? "" : value.substring(0, value.length() - 1);
        showValue();
    }

    @Override
    public boolean focus() {
        // The keyboard gets focus first; Next is tried only if the keyboard refuses and Next is
        // focusable, that is, only when something is typed.
        if (keyboardFragment != null && keyboardFragment.focus()) return true;
        return btnNext != null && btnNext.isFocusable() && btnNext.requestFocus();
    }

    /**
     * Digits and delete of the remote type directly.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key-up events and every key besides 0–9 and delete return false, so they are left for
        // the activity to handle.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        int code = event.getKeyCode();
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
            // The key code is turned into its digit: KEYCODE_7 minus KEYCODE_0 is 7, and '0' + 7
            // gives "7".
            input(String.valueOf((char) ('0' + code - KeyEvent.KEYCODE_0)));
            return true;
        }
        if (code == KeyEvent.KEYCODE_DEL) {
            delete(false);
            return true;
        }
        return false;
    }

    @Override
    protected void onEvent(String event, long id, Intent intent) {
        super.onEvent(event, id, intent);
        switch (event) {
            case "inputKey": {
                KeyView key = (KeyView) intent.getSerializableExtra("obj");
                if (key == null) break;
                // Delete removes one character; any other key appends its showValue text through
                // input, so the same length limit applies.
                if (key.code == KeyEvent.KEYCODE_DEL) delete(false);
                else input(key.showValue());
                break;
            }
            case "longInputKey": {
                KeyView key = (KeyView) intent.getSerializableExtra("obj");
                if (key != null && key.code == KeyEvent.KEYCODE_DEL) delete(true);
                break;
            }
            case "voice_input_value": {
                Name name = (Name) intent.getSerializableExtra("obj");
                if (name != null && name.name != null) {
                    // Spoken text keeps only its digits and is then cut to maxValue; for example
                    // "12 3a45" becomes "12345", and an 8-digit result keeps its first 7.
                    value = name.name.replaceAll("[^0-9]", "");
                    if (value.length() > maxValue) value = value.substring(0, maxValue);
                    showValue();
                }
                break;
            }
            case "keyboard_down":
                // Moving down off the keyboard lands on Next when something is typed, and on Exit
                // otherwise.
                if (btnNext != null && btnNext.isEnabled()) btnNext.requestFocus();
                else if (btnExit != null) btnExit.requestFocus();
                break;
        }
    }
}
