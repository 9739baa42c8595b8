/*
 * Collects a numeric entry, such as a phone number or code, against a mask whose chr characters
 * mark the digit slots. Input comes from a child KeyboardFragment when the layout has a keyboard
 * container; otherwise it comes from valueView as an EditText with a decoro input mask. Keyboard
 * and voice events reach onEvent, change value, and showValue merges value into the mask. The
 * formatted text goes to valueView, the full template to placeHolder, and the accept button is
 * enabled once the length fits between min and max. Nothing is drawn or accepted until
 * setActive(true), and setMask must run first so that max is known.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.Base24hFragment;
import ag.a24h.widgets.keyboard.KeyView;
import ag.a24h.widgets.keyboard.KeyboardFragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;
import ru.tinkoff.decoro.slots.PredefinedSlots;
import ru.tinkoff.decoro.slots.Slot;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

public class PhoneFragment extends Base24hFragment {

    private static final String TAG = PhoneFragment.class.getSimpleName();

    /**
     * Number of chr slots in the mask as counted by lenString; it caps how many characters
     * keyboard input may add to value.
     */
    protected int  max = 0;
    protected int  min = 0;
    protected String  mask    = "";
    protected boolean active = false;
	protected Button payButton;
	protected View exitButton;
	protected View btnClose;
	protected String value = "";
	/**
	 * Marks a digit slot in the mask; lenString compares only its first character, while showValue
	 * matches the whole string.
	 */
	protected String chr = "0";
	/**
	 * Null until showValue or enabler has run, so getFormatValue and getFullValue need one of
	 * those calls first.
	 */
	protected StringBuilder nShowValue;
	protected TextView valueView;
	protected TextView placeHolder;
	protected String titleView;
	protected KeyboardFragment keyboardFragment;
	protected boolean showPhone;
	protected boolean numberSmall;
    protected boolean noCancel;
    private TextView maskedView;

	public void setAcceptTitle(String title) {
		if(payButton != null) payButton.setText(title);
	}

	public void setCancelTitle(String title) {
		if(exitButton != null && exitButton instanceof Button) ((Button) exitButton).setText(title);
	}

	public void setTitleView(final String title, final String text) {
		titleView = title;
		if(mMainView != null && mMainView.findViewById(R.id.title) != null) ((TextView) mMainView.findViewById(R.id.title)).setText(title);
        if(mMainView != null && text  != null && mMainView.findViewById(R.id.description) != null) ((TextView) mMainView.findViewById(R.id.description)).setText(text);
	}
	public void setMin(final int _min) {
		min = _min;
		Log.i(TAG, "setMin: " + _min);
	}
    /**
     * Counts occurrences of the first character of chr. For mask "000-000" with chr "0", the
     * result is 6.
     */
    protected int lenString(final String str) {
        int max = 0;
        for (int i = 0; i < str.length(); ++i) {
            if( chr.charAt(0) == str.charAt(i)) {
                ++max;
            }
        }
        Log.i(TAG, "max: " + max);
        return max;
    }

    /**
     * Recomputes max from the new mask before redrawing; showValue returns at once while the
     * fragment is inactive.
     */
    public void setMask(final String _mask) {
        mask = _mask;
        max = lenString(mask);
		showValue();
	}

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Phone_Injector);

        // The three flags are read only when show_phone is set in the attributes; otherwise all
        // three stay false.
        if (ta.hasValue(R.styleable.Phone_Injector_show_phone)) {
            showPhone   = ta.getBoolean(R.styleable.Phone_Injector_show_phone, false);
            numberSmall = ta.getBoolean(R.styleable.Phone_Injector_number_small, false);
            noCancel    = ta.getBoolean(R.styleable.Phone_Injector_no_cancel, false);
        }
        ta.recycle();
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_phone, container, false);

        init();

        payButton = mMainView.findViewById(R.id.btnNext);
        exitButton = mMainView.findViewById(R.id.btnExit);
        btnClose = mMainView.findViewById(R.id.btnClose);
        valueView = mMainView.findViewById(R.id.value);
        placeHolder = mMainView.findViewById(R.id.value2);

        if (titleView != null) {
            ((TextView) mMainView.findViewById(R.id.title)).setText(titleView);
        }

        if (exitButton != null) {
            exitButton.setVisibility(noCancel?View.GONE:View.VISIBLE);
            exitButton.setOnClickListener(view -> action("phone_cancel", 0L));
        }

        if (btnClose != null) {
            btnClose.setOnClickListener(view -> action("phone_cancel", 0L));
        }

        payButton.setOnClickListener(view -> action("phone_send", 0L));

        FragmentManager fm = getChildFragmentManager();

        // Login-type auth forces numeric mode, so the keyboard's second layout argument becomes
        // key_num instead of start_phone.
        if( Auth.getAuthType() == Auth.AuthType.login ) showPhone = false;

        if ( mMainView.findViewById(R.id.keyboardConteiner) != null) {

            keyboardFragment = new KeyboardFragment(getString(R.string.key_num), getString(showPhone ? R.string.start_phone : R.string.key_num), numberSmall);

            fm.beginTransaction()
                    .add(R.id.keyboardConteiner, keyboardFragment)
                    .commitAllowingStateLoss();

            if(keyboardFragment != null) {
                // The child transaction is committed asynchronously, so activation and focus wait
                // 100 ms for the keyboard to be attached.
                new Handler().postDelayed(() -> {
                    keyboardFragment.setActive(active);
                    if(active) keyboardFragment.focus();
                }, 100);
            }
        }
		return mMainView;
	}

	public void setActive(final boolean _active) {
        active = _active;
		if(keyboardFragment != null) {
            // Both buttons are disabled while the keyboard switches state, then re-enabled and
            // made focusable to match active. This means exitButton must exist whenever the
            // keyboard does.
            payButton.setEnabled(false);
            exitButton.setEnabled(false);
			keyboardFragment.setActive(active);
			if (active) {
				if(nShowValue != null) {
                    int old = lenString(nShowValue.toString());
                    // When a formatted text exists, focus moves to the keyboard unless that text
                    // holds exactly max copies of chr with max non-zero.
                    if (old != max || max == 0) keyboardFragment.focus();
                }
                else keyboardFragment.focus();
            }
            payButton.setFocusable(active);
            exitButton.setFocusable(active);
            payButton.setEnabled(active);
            exitButton.setEnabled(active);

            if(_active) showValue();
        }
        else if ((_active)&&(valueView instanceof EditText)) {
            if (maskedView == valueView) {
                valueView.requestFocus();
                return;
            }
            maskedView = valueView;
            if( showPhone ) {
                // Phone mode uses the predefined Russian phone mask, and installOnAndFill writes
                // its fixed part into the field at once. The other mode uses six digit slots split
                // by a space.
                MaskImpl mask = MaskImpl.createTerminated(PredefinedSlots.RUS_PHONE_NUMBER);
                MaskFormatWatcher maskFormatWatcher = new MaskFormatWatcher(mask);
                maskFormatWatcher.installOnAndFill(valueView);
            }
            else {
                Slot[] slots = new UnderscoreDigitSlotsParser().parseSlots("___ ___");
                MaskImpl mask = MaskImpl.createTerminated(slots);
                MaskFormatWatcher maskFormatWatcher = new MaskFormatWatcher(mask);
                maskFormatWatcher.installOn(valueView);
            }
            valueView.requestFocus();
            // Every edit re-runs enabler, which counts digits in the field to decide the accept
            // button.
            valueView.addTextChangedListener(new TextWatcher(){
                @Override
                public void afterTextChanged(Editable s) {
                    enabler();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

        }
	}

    public boolean isActive() {
        return active;
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // While inactive every key is reported as handled, so none reach the views.
        if( !active ) return true;

        return super.dispatchKeyEvent(event);
    }

	@Override
	protected void onEvent(String event,long code, Intent data) {
		// Events are dropped while inactive, so keyboard input cannot change value then.
		if( !active ) return;

		super.onEvent(event,code, data);
        switch (event) {
            case "keyboard_down":
                // Moving down from the keyboard lands on the accept button when it is enabled,
                // otherwise on cancel.
                if (payButton.isEnabled())
                    payButton.requestFocus();
                else exitButton.requestFocus();
                break;
            case "voice_input_value":
                    Name name = (Name) data.getSerializableExtra("obj");
                    if (name != null) {
                        // Voice input replaces value without the max check. showValue then fills
                        // only as many slots as the mask has, and the accept button stays disabled
                        // if value is longer than max.
                        value = name.name;
                        showValue();
                    }
                break;
            case "longInputKey": {
                KeyView key = (KeyView) data.getSerializableExtra("obj");
                // A long press on delete clears the whole value rather than one character.
                if (key != null && key.code == KeyEvent.KEYCODE_DEL) {
                    value = "";
                    showValue();
                    action("shift_up", 0L);
                }
                break;
            }
            case "inputKey": {
                KeyView key = (KeyView) data.getSerializableExtra("obj");
                if (key != null) {
                    if (key.code == KeyEvent.KEYCODE_DEL) {
                        if (value.length() > 0) {
                            value = value.substring(0, value.length() - 1);
                        }
                    } else {
                        // A non-zero code upper-cases the key's text. The result is kept only if
                        // it still fits in max; with max 4 and value "1234", a further key is
                        // ignored.
                        String v = value + (code != 0 ? key.showValue().toUpperCase() : key.showValue());
                        if (v.length() <= max) {
                            value = v;
                        }
                        Log.i(TAG, "value:" + value);
                    }
                    showValue();
                }
                break;
            }
        }
    }

	public String getValue() {
		return value;
	}

    public String getFormatValue() { return nShowValue.toString(); }


    public void setValue(String value) {
		this.value = value;
	}

	public String getFullValue() {
		// Keeps only the digits of the formatted text, so "123-45" gives "12345".
		StringBuilder v = new StringBuilder();
		for(int i = 0; i < nShowValue.length(); ++i ) {
			char ch = nShowValue.charAt(i);
			if (ch >= '0' && ch <= '9') {
				v.append(ch);
			}
		}
		return v.toString();
	}

	private String showTextValue() {
		// When app_code_align is positive, value is left-padded with chr up to max. With max 4,
		// value "12" and chr "0" this gives "0012"; a longer value is left unpadded.
		if(getResources().getInteger(R.integer.app_code_align) > 0) {
			StringBuilder t = new StringBuilder();
			for (int i = 0; i < max - value.length(); ++i) {
				t.append(chr);
			}
			t.append(value);
			return t.toString();
		}

		return value;
	}

    public void setChr(String chr) {
        this.chr = chr;
    }

    public void showValue() {

		if(!active || getActivity() == null) return;
		nShowValue = new StringBuilder();
		String v = showTextValue();

        StringBuilder sbHold = new StringBuilder();

		// Each chr slot in the mask takes the next character of v, or shows the mask character in
		// the template once v runs out. Other mask characters always go to the template but reach
		// the shown text only while v has characters left. With mask "000-000" and v "1234", the
		// shown text is "123-4" and the template "123-400".
		for (int i2 = 0, i1 = 0; i1 < mask.length(); ++i1) {
			if (mask.startsWith(chr, i1)) {
				if (v.length() > i2) {
                    sbHold.append(v.charAt(i2));
					nShowValue.append(v.charAt(i2++));
				} else  sbHold.append(mask.charAt(i1));
			}
            else {
                sbHold.append(mask.charAt(i1));
				if(v.length() > i2) nShowValue.append(mask.charAt(i1));
			}
		}

		valueView.setText(nShowValue.toString());
		if(placeHolder != null) placeHolder.setText(sbHold.toString());

		// With min 4 and max 6, a five-character value enables the accept button without moving
		// focus; only a value of exactly max characters takes focus there.
		boolean is_full = value.length() == max;
        boolean is_ok = value.length() <= max && value.length() >= min;
		payButton.setEnabled(is_ok);
        if( is_full ) payButton.requestFocus();


		if(placeHolder != null) {
            // Measuring with unspecified size gives the template's natural width. valueView is
            // given that width so the typed text lines up over the template.
            placeHolder.measure(0, 0);
            valueView.getLayoutParams().width = placeHolder.getMeasuredWidth();
        }
	}

	/**
	 * Counts digits in the masked EditText text and enables the accept button only when that count
	 * equals max exactly, moving focus to it at that point. It also rebuilds nShowValue from the
	 * raw field text.
	 */
	protected void enabler() {
        nShowValue = new StringBuilder();

        String sVal = valueView.getText().toString();
        int len = 0;
        for (int i = 0; i < sVal.length(); ++i) {
            nShowValue.append(sVal.charAt(i));
            if( '0' <= sVal.charAt(i) && sVal.charAt(i)<= '9') {
                Log.i(TAG, "ch:" + sVal.charAt(i));
                ++len;
            }
        }
        boolean state = len == max;

		Log.i(TAG,"enabler:" + nShowValue + " state: " + state + " max: " + max + " len:" + len);
		payButton.setEnabled(state);
        if(state) payButton.requestFocus();
	}

}
