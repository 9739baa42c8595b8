/*
 * Pays with the first saved card without a web form. onCreateView rounds the price from the intent
 * and asks the first account for pay info linked to that card, then showResult polls the
 * transaction status every five seconds. A complete status shows the success view and marks the
 * payment done; an error status or a failed pay info request shows the warning view, and a failed
 * status request only hides the loader. The cancel button and the back key share exit, which asks
 * for confirmation only while a packet is being bought and the payment is unfinished.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * This fragment is for payment with a linked card
 *
 */

public class PaymentLinkedCardFragment extends Base24hFragment {
    private TextView mMessage;
    private Users.Account.PayInfo payInfo;
    private float price;
    private boolean showExit = false;
    /**
     * Starts at 0 and is set to 1 by showOk; it decides whether a button press is logged as
     * press_ok or press_cancel.
     */
    private int state = 0;
    private boolean paymentComplete=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_payment_linked_card, container, false);

        init();
        mMessage = mMainView.findViewById(R.id.messageText);
        mMainView.findViewById(R.id.settings_cancel).setOnClickListener(view -> {
            Metrics.event((state==1)?"press_ok":"press_cancel",0);
            exit();
        });

        if (getActivity() == null) return mMainView;

        // Default result hide_dialog; no other result code is set in this fragment.
        getActivity().setResult(ActivityResult.hide_dialog.index());
        price = getActivity().getIntent().getFloatExtra("price", 0);
        price = Math.round(price * 100) / (float) 100.0;

        // Always uses the first card and the first account, so both arrays must be non-empty at
        // this point.
        Users.Card card = Users.cards[0];
        Users.user.accounts[0].loadPayInfoLink(card.id, price, new Users.Account.PayInfo.load() {
            @Override
            public void onLoad(Users.Account.PayInfo one) {
                payInfo = one;
                Log.i(TAG, "url:" + one.full_url);
                showResult();
            }

            @Override
            public void onError(int code, Message m) {
                showError();
                GlobalVar.GlobalVars().error(m,4);
            }
        });

        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (GlobalVar.isBack(event) && !showExit && getActivity() != null) {
                getActivity().runOnUiThread(() -> exit());
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Finishes at once when the payment is complete or no packet is being bought; otherwise the
     * dialog's negative button finishes the activity and any other choice only closes the dialog.
     */
    private void exit() {
        if (getActivity() == null) return;
        DataObject packet = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
        if (paymentComplete || packet == null) {
            getActivity().finish();
            return;
        }

        DialogTools.confirm(getString(R.string.cancel_payment_tile),
                getString(R.string.cancel_payment_message),
                getString(R.string.cancel_payment_message_cancel),
                getString(R.string.cancel_payment_message_ok),
                (dialog, which) -> {
                    showExit = false;
                    if (which == DialogInterface.BUTTON_NEGATIVE && getActivity() != null) {
                        getActivity().finish();
                    }
                });

        // Set after opening so further back presses go to the base class until the dialog handler
        // clears it.
        showExit = true;
    }

    /**
     * Replaces the loader with the warning icon and the error text; the metric is logged even when
     * the fragment is detached.
     */
    private void showError() {
        Metrics.event("process_fail",0);


        if (getActivity() == null) return;
        mMainView.findViewById(R.id.loader).setVisibility(View.GONE);
        mMainView.findViewById(R.id.done).setVisibility(View.VISIBLE);
        ((ImageView) mMainView.findViewById(R.id.done)).setImageDrawable(getResources().getDrawable(R.drawable.warning));
        mMessage.setText(getString(R.string.payment_phone_message_error));
        mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
    }

    /**
     * Besides showing the success text with the price, it relabels the cancel button and sets
     * state and paymentComplete, so the next press is logged as press_ok and exit finishes without
     * asking.
     */
    private void showOk() {
        Metrics.event("process_ok",0);
        paymentComplete=true;
        state=1;
        mMainView.findViewById(R.id.loader).setVisibility(View.GONE);
        mMainView.findViewById(R.id.done).setVisibility(View.VISIBLE);
        mMessage.setText(getString(R.string.payment_phone_message_ok, PropertyWrapper.amount(price)));
        ((Button)mMainView.findViewById(R.id.settings_cancel)).setText(R.string.settings_payment_ok);
        mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
    }

    private void showResult() {
        // Polls again after five seconds while the status is in_progress. Each status is compared
        // separately, so any status other than the three listed ends polling with nothing shown.
        payInfo.transaction.info(new Users.Account.Transaction.loadOne() {
            @Override
            public void onLoad(Users.Account.Transaction one) {
                Log.i(TAG, "url:" + one.status);
                // Once the screen is left, polling stops and no result is shown.
                if (getActivity() == null) return;
                if (one.status.equals("in_progress"))
                    new Handler().postDelayed(() -> showResult(), 5000);
                if (one.status.equals("complete"))
                    showOk();
                if (one.status.equals("error"))
                    showError();

            }

            // A failed status request ends polling: the loader is hidden and the error goes to the
            // global handler with code 4, with no retry scheduled.
            @Override
            public void onError(int code, Message m) {
                mMainView.findViewById(R.id.loader).setVisibility(View.GONE);
                GlobalVar.GlobalVars().error(m,4);

            }
        });
    }
}
