/*
 * Lets the user type a promo code on an on-screen keyboard and submit it. Key events edit value in
 * onEvent, and showValue() redraws the text and placeholder, enabling Next only when the code is
 * not empty. sendPromoCode() sends the code upper-cased. Success starts a payment data reload and
 * shows a result alert, while failure shows an error alert. Either way this dialog closes when the
 * alert is dismissed. Most metrics fire only while the current page matches settings page 4's stat
 * name.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.PromoKeys;
import ag.a24h.common.EventsActivity;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.widgets.keyboard.KeyView;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class PromoCodeDialog extends EventDialog {
    private final static String TAG = "AmountDialog";
    protected Button btnNext;
    protected boolean cancel = false;
    protected String value = "";
    /**
     * Makes the add_char metric fire once per dialog instance, however many keys are typed.
     */
    protected boolean addChar = false;

    /**
     * Static, so it is shared by all instances; it is sent as the value of the add_char and
     * promo_code_send_error metrics.
     */
    protected static int index_start = 0;


    public PromoCodeDialog(EventsActivity _activity) {
        super(_activity);
    }

    @Override
    public boolean isCancel() {
        return cancel;
    }


    // все настройки и кнопки
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_promo_code);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }
        findViewById(R.id.btnExit).setOnClickListener(view -> {
            // The flag is set before cancel(), so isCancel() already reports true while the cancel
            // is handled.
            cancel = true;
            cancel();
        });
        findViewById(R.id.btnNext).setOnClickListener(view -> {

            sendPromoCode();
        });
        // Must be assigned before showValue(), which dereferences btnNext.
        btnNext = findViewById(R.id.btnNext);
        showValue();
    }

    protected void sendPromoCode() {

        if(Settings2Activity.getPage(4).statName.equals(Metrics.getCurrentPage()))
            Metrics.event("promo_code_send");

        // The code is upper-cased before sending, whatever case was typed.
        PromoKeys.active(value.toUpperCase(), new PromoKeys.PromoKeysResult.Result() {
            @Override
            public void onLoad(PromoKeys.PromoKeysResult _data) {
                if(Settings2Activity.getPage(4).statName.equals(Metrics.getCurrentPage()))
                    Metrics.event("promo_code_send_ok");

                // Starts a payment data reload; its callbacks are empty, so its outcome does not
                // affect this dialog.
                GlobalDataLoader.getInstance().start(DataLoader.TaskType.payment, new DataLoader.Loader() {
                    @Override
                    public void onLoad() {

                    }

                    @Override
                    public void onError(int code, Message message) {

                    }

                    @Override
                    public void onInfo(String _message) {

                    }
                });

                // The alert shows the server's description with state false, and closing it
                // dismisses this dialog.
                AlertImageDialog dialog = new AlertImageDialog((EventsActivity) getActivity());
                dialog.setMessage(new Message(new Message.Error(_data.description)));
                dialog.setState(false);
                dialog.show();
                dialog.setOnDismissListener(dialog1 -> dismiss());
            }

            @Override
            public void onError(int code, Message message) {
                if(Settings2Activity.getPage(4).statName.equals(Metrics.getCurrentPage()))
                    Metrics.event("promo_code_send_error", index_start);

                // On error, the alert shows the server message with state true and also closes
                // this dialog when dismissed.
                AlertImageDialog dialog = new AlertImageDialog((EventsActivity) getActivity());
                dialog.setOnDismissListener(dialog1 -> dismiss());
                dialog.setMessage(message);
                dialog.setState(true);
                dialog.show();
            }
        });
    }



    public String getValue() {
        return value;
    }

    public Float getValueFloat() {
        // Non-numeric input such as "ABC" prints the trace and returns 0f; "12.5" returns 12.5.
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0f;
        }
    }


    @Override
    protected void onEvent(String className, long param1, Intent param2) {
        super.onEvent(className, param1, param2);
        switch (className) {
            case "inputKey":

                KeyView keyView = (KeyView) param2.getSerializableExtra("obj");
                if (keyView != null) {
                    // Delete on an empty code is ignored. Appending has no length limit.
                    if (keyView.code == KeyEvent.KEYCODE_DEL) {
                        if (value.length() > 0) value = value.substring(0, value.length() - 1);
                    } else {
                        value = value + keyView.showValue();
                        if(!addChar) {
                            addChar = true;
                            Metrics.event("add_char", index_start);
                        }
                    }
                    showValue();
                }
                break;
        }
    }


    /**
     * разобрать значение в отображение и скрин.
     **/
    protected void showValue() {
        ((TextView) findViewById(R.id.value)).setText(value);
        // An empty code disables and unfocuses Next and shows the placeholder.
        btnNext.setEnabled(value.length() > 0);
        btnNext.setFocusable(value.length() > 0);
        findViewById(R.id.placeholder).setVisibility(value.length() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void show() {
        // Records the promo page metric that gates the send metrics, and clears the cancel flag
        // when the dialog is reused.
        Metrics.pageIndex(Settings2Activity.getPage(4).statName);
        cancel = false;
        super.show();
    }


    @Override
    public void dismiss() {
        // Removes the R.id.keyboard fragment with commitAllowingStateLoss, so the removal also
        // goes through after the activity has saved its state.
        if (getActivity() != null) {
            FragmentManager fm = ((EventsActivity) getActivity()).getSupportFragmentManager();
            Fragment f = fm.findFragmentById(R.id.keyboard);
            if (f != null) {
                FragmentTransaction trans = fm.beginTransaction();
                trans.remove(f);
                trans.commitAllowingStateLoss();
            }
        }
        super.dismiss();
    }
}
