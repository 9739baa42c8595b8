/*
 * Collects a four-digit PIN and hands it to a listener, and chains two such dialogs to set a new
 * PIN for the current user. Digits from the remote, the on-screen key row or "inputKey" events all
 * go through addChar. addChar shows one asterisk per digit and, at the fourth, schedules enter,
 * which asks the listener and calls onWrong on a false answer. Setters store their value and
 * update the view only if onCreate has run, and onCreate reapplies them, so they may be called
 * before show. For setup, setNewCode opens the first dialog and passes its accepted code to
 * repeatCode. A match there is saved through Users.user.parentalCode.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.a24h.widgets.keyboard.KeyView;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

/**
 * PIN entry: four digit slots shown as asterisks, filled from the remote's digit keys, from the
 * on-screen digit row or from "inputKey" events of a keyboard fragment. When the fourth digit is in,
 * the value goes to PasswordDialogListener.onEnter; a false answer clears the slots for another
 * try. The dialog never closes itself on a right code: the listener dismisses it. Back cancels and
 * reports PasswordDialogListener.cancel.
 */
public class PasswordDialog extends EventDialog {
    private final static String TAG = PasswordDialog.class.getSimpleName();
    /**
     * Matches the four slot views looked up in onCreate.
     */
    protected final static int LENGTH = 4;

    /**
     * The boolean from onEnter decides only whether the slots are cleared. True leaves the dialog
     * and its digits as they are, so the listener must dismiss or reset it.
     */
    public interface PasswordDialogListener {
        // true - код принят
        boolean onEnter(String password);

        void cancel();
    }

    /**
     * Result of the PIN setup of parentControlInit.
     */
    public interface ParentControl {
        void success();

        void cancel();

        void failed();
    }

    protected PasswordDialogListener passwordDialogListener;
    protected String title = "";
    protected String description = "";
    protected boolean showIcon = false;
    /**
     * The digits entered so far, never null and at most LENGTH long.
     */
    protected String value = "";

    protected TextView titleView;
    protected TextView descriptionView;
    protected ImageView iconView;
    protected TextView[] slots;
    protected LinearLayout keys;
    /**
     * Set by the first cancel after a show, so the listener hears of the cancel once.
     */
    private boolean cancelReported = false;

    public PasswordDialog(EventsHandler activity) {
        super(activity);
    }

    public void setPasswordDialogListener(PasswordDialogListener passwordDialogListener) {
        this.passwordDialogListener = passwordDialogListener;
    }

    public void setTitle(String title) {
        // A null title becomes the empty string.
        this.title = title == null ? "" : title;
        if (titleView != null)
            titleView.setText(this.title);
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
        if (descriptionView != null) {
            descriptionView.setText(this.description);
            // An empty description hides the view instead of leaving a blank line.
            descriptionView.setVisibility(this.description.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
        if (iconView != null)
            iconView.setVisibility(showIcon ? View.VISIBLE : View.GONE);
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value;
        showValue();
    }

    public String getValue() {
        return value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the views are looked up below.
        setContentView(R.layout.dialog_password);
        initWindow();
        init();

        titleView = findViewById(R.id.title);
        descriptionView = findViewById(R.id.description);
        iconView = findViewById(R.id.icon);
        slots = new TextView[]{findViewById(R.id.t1), findViewById(R.id.t2), findViewById(R.id.t3), findViewById(R.id.t4)};
        keys = findViewById(R.id.keys);

        // Pushes values set before the dialog was created into the new views.
        setTitle(title);
        setDescription(description);
        setShowIcon(showIcon);
        createKeys();
        showValue();
    }

    /**
     * The on-screen digit row: 1..9, 0 and delete.
     */
    protected void createKeys() {
        if (keys == null) return;
        keys.removeAllViews();
        // The one label that is not a digit deletes the last digit instead of adding one.
        String[] labels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "\u232B"};
        for (String label : labels) {
            Button b = new Button(getContext());
            b.setText(label);
            b.setGravity(Gravity.CENTER);
            // the placeholder that shows the focused key (amber, the others grey), dark text on it
            b.setBackgroundResource(R.drawable.placeholder_state);
            b.setTextColor(Color.BLACK);
            b.setFocusable(true);
            // Each key is 56 by 56 scaled units, with 4 on each side.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(GlobalVar.scaleVal(56), GlobalVar.scaleVal(56));
            params.setMargins(GlobalVar.scaleVal(4), 0, GlobalVar.scaleVal(4), 0);
            b.setLayoutParams(params);
            b.setOnClickListener(v -> {
                if (label.length() == 1 && Character.isDigit(label.charAt(0)))
                    addChar(label);
                else
                    deleteChar();
            });
            keys.addView(b);
        }
    }

    @Override
    public void show() {
        super.show();
        // Reset here so a dialog shown again after a cancel reports its next cancel too.
        cancelReported = false;
        // Focuses the first key, "1", so the row can be used with the remote at once.
        if (keys != null && keys.getChildCount() > 0)
            keys.getChildAt(0).requestFocus();
    }

    protected void addChar(String c) {
        // A fifth digit is ignored. This also holds while an accepted code waits for its answer,
        // since the slots stay full.
        if (value.length() >= LENGTH) return;
        value = value + c;
        showValue();
        if (value.length() == LENGTH) {
            // Captured so enter can tell whether the value changed during the delay.
            final String entered = value;
            // Short delay so the fourth asterisk is seen before the check.
            new Handler().postDelayed(() -> enter(entered), 150);
        }
    }

    protected void deleteChar() {
        if (value.length() > 0) {
            value = value.substring(0, value.length() - 1);
            showValue();
        }
    }

    protected void enter(String entered) {
        // The value changed meanwhile (deleted or reset by the caller).
        if (!entered.equals(value) || !isShowing()) return;
        Log.i(TAG, "enter");
        // With no listener any code counts as accepted. For example, 1, 2, 3, 4 answered false by
        // the listener clears all four slots again.
        boolean res = passwordDialogListener == null || passwordDialogListener.onEnter(entered);
        if (!res)
            onWrong();
    }

    /**
     * A rejected code: the slots are cleared for another try.
     */
    protected void onWrong() {
        // setValue also redraws the slots, now all empty.
        setValue("");
    }

    protected void showValue() {
        if (slots == null) return;
        // Slot i shows an asterisk when at least i+1 digits are in, so the value "12" gives "*",
        // "*", "", "".
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null)
                slots[i].setText(value.length() > i ? "*" : "");
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here, and key-up and other keys go on to the dialog's
        // normal handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int code = event.getKeyCode();
            if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
                // Digit key codes are consecutive, so the offset from KEYCODE_0 is the digit:
                // KEYCODE_7 gives "7".
                addChar(String.valueOf(code - KeyEvent.KEYCODE_0));
                return true;
            }
            if (code >= KeyEvent.KEYCODE_NUMPAD_0 && code <= KeyEvent.KEYCODE_NUMPAD_9) {
                addChar(String.valueOf(code - KeyEvent.KEYCODE_NUMPAD_0));
                return true;
            }
            if (code == KeyEvent.KEYCODE_DEL) {
                deleteChar();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);
        // keys of a keyboard fragment, if the layout hosts one
        if ("inputKey".equals(event) && isShowing()) {
            // The event carries the pressed key in the "obj" extra.
            KeyView key = (KeyView) data.getSerializableExtra("obj");
            if (key == null) return;
            if (key.code == KeyEvent.KEYCODE_DEL)
                deleteChar();
            else {
                String s = key.showValue();
                // Only single-digit labels are taken, and letters or longer labels from the
                // keyboard are dropped.
                if (s != null && s.length() == 1 && Character.isDigit(s.charAt(0)))
                    addChar(s);
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // Reported once, also when cancel is called again by the owner.
        if (!cancelReported) {
            cancelReported = true;
            if (passwordDialogListener != null)
                passwordDialogListener.cancel();
        }
    }

    // ---- PIN setup ----

    /**
     * First PIN of the account: asks for a new code, asks for it again, then saves it. page
     * prefixes the metrics pages.
     */
    public static void parentControlInit(String page, ParentControl parentControl) {
        // The page "settings" gives the metrics pages "settings_password_dialog_new" and
        // "settings_password_dialog_repeat", while a null or empty page gives no prefix.
        String prefix = page == null || page.isEmpty() ? "" : page + "_";
        setNewCode(prefix, WinTools.getString(R.string.g_password_new_description), parentControl);
    }

    /**
     * Sets a new PIN (enter and repeat, then save). A failed save is reported as cancel.
     */
    public static void changePinCode(ParentControlCallback callback) {
        setNewCode("", "", new ParentControl() {
            @Override
            public void success() {
                if (callback != null) callback.success();
            }

            @Override
            public void cancel() {
                if (callback != null) callback.cancel();
            }

            @Override
            public void failed() {
                // Both failed and cancel reach the callback as cancel.
                if (callback != null) callback.cancel();
            }
        });
    }

    protected static void setNewCode(String prefix, String description, ParentControl parentControl) {
        EventsHandler handler = WinTools.getActivity();
        // Without a current activity no dialog opens and parentControl is never called.
        if (handler == null) return;
        Metrics.pageIndex(prefix + "password_dialog_new");

        PasswordDialog first = new PasswordDialog(handler);
        first.setTitle(WinTools.getString(R.string.new_password_enter_title_dialog));
        first.setDescription(description);
        first.setPasswordDialogListener(new PasswordDialogListener() {
            @Override
            public boolean onEnter(String password) {
                // Closes the first dialog and opens the repeat dialog 100 ms later with the
                // entered code. Returning true keeps the slots from being cleared.
                first.dismiss();
                new Handler().postDelayed(() -> repeatCode(handler, prefix, password, parentControl), 100);
                return true;
            }

            @Override
            public void cancel() {
                // Reports the back step to Metrics before telling parentControl of the cancel.
                Metrics.backLast();
                if (parentControl != null) parentControl.cancel();
            }
        });
        first.show();
    }

    protected static void repeatCode(EventsHandler handler, String prefix, String code, ParentControl parentControl) {
        Metrics.pageIndex(prefix + "password_dialog_repeat");
        PasswordDialog second = new PasswordDialog(handler);
        second.setTitle(WinTools.getString(R.string.g_password_repeat_title));
        second.setPasswordDialogListener(new PasswordDialogListener() {
            @Override
            public boolean onEnter(String password) {
                // A different code shows the mismatch toast and returns false, so the slots clear
                // and the user retries against the same first code.
                if (!password.equals(code)) {
                    Metrics.event("password_repeat_error", 0);
                    Toasty.error(second.getContext(), WinTools.getString(R.string.g_password_mismatch), Toast.LENGTH_SHORT).show();
                    return false;
                }
                // With no signed-in user to save the code on, the dialog closes and the setup
                // counts as failed.
                if (Users.user == null) {
                    second.dismiss();
                    if (parentControl != null) parentControl.failed();
                    return true;
                }
                // The save is asynchronous, so the dialog stays open with full slots until one of
                // the callbacks dismisses it.
                Users.user.parentalCode(password, new Users.UserLoad() {
                    @Override
                    public void onLoad(Users u) {
                        Metrics.event("password_change_ok");
                        // Keeps the local user's code in step with the code the server accepted.
                        if (Users.user != null)
                            Users.user.parental_code = password;
                        Toasty.info(second.getContext(), WinTools.getString(R.string.settings_password_changed), Toast.LENGTH_SHORT).show();
                        second.dismiss();
                        if (parentControl != null) parentControl.success();
                    }

                    @Override
                    public void onError(int status, Message error) {
                        Metrics.event("password_change_error");
                        // Passes the server error to the app's shared error display before
                        // reporting failure.
                        GlobalVar.GlobalVars().error(error, 2L);
                        second.dismiss();
                        if (parentControl != null) parentControl.failed();
                    }
                });
                // Returns true so the entered code stays in the slots while the request runs.
                return true;
            }

            @Override
            public void cancel() {
                Metrics.backLast();
                if (parentControl != null) parentControl.cancel();
            }
        });
        second.show();
    }
}
