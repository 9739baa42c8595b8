/*
 * Collects a four-digit code and shows each entered digit as an asterisk. The code comes from an
 * on-screen keyboard fragment that sends "inputKey" events. The dialog is opened only through
 * run(), which will not stack a second one over a showing one and registers it with DialogTools.
 * OK passes the value to Result.onSubmit: true closes the dialog and calls onHide, while false
 * clears the input. While the dialog is open, the activity intent's "useNum" extra is 1; dismiss
 * resets it to 0 and removes the keyboard fragment.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsHandler;
import ag.a24h.widgets.keyboard.KeyView;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class NumbersDialog extends EventDialog {
    private static final String TAG = NumbersDialog.class.getName();
    /**
     * Grows on every show, and its value is sent as the id of the "password" Metrics event.
     */
    private static long password_count = 0;

    public interface Result {
        boolean onSubmit(String value);

        void onHide();
    }

    private Fragment fragment;
    private Result result = null;
    private TextView t1;
    private TextView t2;
    private TextView t3;
    private TextView t4;
    private String value = "";
    /**
     * Becomes true on the first keyPress, so add_char is recorded once per dialog instance.
     */
    protected boolean addChar = false;
    /**
     * run() sets the title before the views exist, so onCreate applies it again after inflating.
     */
    private String title = "";

    /**
     * The constructor is private, so creation goes through run().
     */
    private NumbersDialog(EventsHandler activity) {
        super(activity);
        if (activity.getActivity() != null)
            activity.getActivity().getIntent().putExtra("useNum",1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_numbers_dialog);

            init();

            // The keyboard fragment is looked up by keyboardNumberVal; dispatchKeyEvent forwards
            // keys to it.
            fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.keyboardNumberVal);
            Metrics.pageIndex("password_dialog");

            Window window = getWindow();
            if (window != null) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawableResource(R.color.transparent);
            }

            View view = findViewById(R.id.btnCancel);
            view.setOnClickListener((View v) -> {
                cancel();
            });
            t1 = (TextView) findViewById(R.id.t1);
            t2 = (TextView) findViewById(R.id.t2);
            t3 = (TextView) findViewById(R.id.t3);
            t4 = (TextView) findViewById(R.id.t4);

            setTitle(title);

            View button = findViewById(R.id.btnOk);
            button.setOnClickListener((v) -> {
                if (result == null) {
                    dismiss();
                } else {
                    // An accepted code closes the dialog before onHide. A rejected code clears the
                    // value and masks so the user starts over.
                    if (result.onSubmit(value)) {
                        Metrics.event("password_ok", 0);
                        dismiss();
                        result.onHide();
                    } else {
                        Metrics.event("password_error", 0);
                        value = "";
                        showValue();
                    }
                }
            });
            findViewById(R.id.gridKeyboard).setOnKeyListener((View v, int keyCode, KeyEvent event) -> {
                // Focus moves to OK, but false is returned so that the key still goes on to
                // default handling.
                if (keyCode == 20) {// Вниз
                    findViewById(R.id.btnOk).requestFocus();
                    return false;
                }
                return false;
            });
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            e.printStackTrace();
            dismiss();
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // The keyboard fragment gets each key first, and a true result from it skips default
        // dispatch.
        return ((fragment != null) ? ((Base24hFragment) fragment).dispatchKeyEvent(event) : false) || super.dispatchKeyEvent(event);
    }

    protected void onEvent(String action, long id, Intent data) {
        super.onEvent(action, id, data);
        switch (action) {
            case "keyPress":
                if (!addChar) {
                    addChar = true;
                    Metrics.event("add_char",0);
                }
                break;
            case "inputKey":
                KeyView key = (KeyView) data.getSerializableExtra("obj");
                if (key != null) {
                    Log.i(TAG, "inputKey: " + key.code);
                    if (key.code == 67) { //Back = delete
                        // Deleting from an empty value leaves it empty.
                        if (value.length() > 0)
                            value = value.substring(0, value.length() - 1);
                    } else {
                        // Input is capped at four characters, and reaching four moves focus to OK.
                        // For example, "123" plus "4" gives "1234" and focuses OK, while "1234"
                        // plus "5" is discarded.
                        String tmp = value + key.showValue();
                        if (tmp.length() <= 4) {
                            value = tmp;
                            if (tmp.length() == 4)
                                findViewById(R.id.btnOk).requestFocus();
                        }
                    }
                    showValue();
                }
                break;
        }
    }
    @Override
    public void dismiss() {
        if (activity instanceof FragmentActivity) {
            FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
            Fragment keyboard = manager.findFragmentById(R.id.keyboardNumberVal);
            if (keyboard != null) {
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.remove(keyboard);
                // Allowing state loss lets dismiss run after the activity has saved its state
                // without an IllegalStateException.
                transaction.commitAllowingStateLoss();
            }
        }
        ((Activity) activity).getIntent().putExtra("useNum", 0);
        Metrics.backPage(0);
        super.dismiss();
    }

    @Override
    public void show() {
        // After the count is reported, the value is reset on every show. The useNumEnable event
        // with id 1 is sent 10 ms later, once the dialog is up.
        Metrics.event("password", password_count++);
        super.show();
        value = "";
        showValue();

        new Handler().postDelayed(() -> {
            action("useNumEnable", 1, null);
        }, 10);
    }

    /**
     * Each slot shows an asterisk once the value reaches that length, so "12" fills t1 and t2 and
     * blanks t3 and t4.
     */
    private void showValue() {
        if (this.value == null) value = "";
        if (t1 != null) t1.setText(value.length() < 1 ? "" : "*");
        if (t2 != null) t2.setText(value.length() < 2 ? "" : "*");
        if (t3 != null) t3.setText(value.length() < 3 ? "" : "*");
        if (t4 != null) t4.setText(value.length() < 4 ? "" : "*");
    }

    private void setTitle(String title) {
        this.title = title;
        if (findViewById(R.id.title) != null) {
            TextView tv = (TextView) findViewById(R.id.title);
            tv.setText(title);
        }
    }

    public static void run(EventsHandler activity, String title, Result result) {
        // run returns early only when the tracked dialog is a showing NumbersDialog; any other
        // showing dialog does not block it.
        if (DialogTools.getAlertDialog() !=null && DialogTools.getAlertDialog().isShowing()) {
            if(DialogTools.getAlertDialog() instanceof NumbersDialog) return;
        }

        NumbersDialog n = new NumbersDialog(activity);
        n.result = result;
        n.setTitle(title);
        n.show();
        // The new dialog is registered only after it has been shown, so the next run() sees it.
        DialogTools.setAlertDialog(n);
    }

}
