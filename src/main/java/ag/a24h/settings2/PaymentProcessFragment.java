package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayForms;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.Subscription;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.content.DialogInterface;
import android.content.Intent;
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
 * Процесс оплаты по телефону <br>
 * вход:<br>
 * параметры в getActivity для заказа <br>
 * price - float сумма оплаты <br>
 * payForms - PayForms выбранная платежная форма <br>
 * phone - string телефон для оплаты <br>
 * packet - пакет подписки (Packet или QuickPackets), может быть не задан <br>
 */
public class PaymentProcessFragment extends Base24hFragment {
    /**
     * The price is rounded to two decimals in onCreateView before it is sent or shown.
     */
    private float price; // сумма оплаты
    private TextView mMessage;
    private String phone; // по возможности
    private Users.Account.PayInfo payInfo;
    /**
     * Once true, exit() closes the screen without asking for confirmation.
     */
    private boolean paymentComplete = false; // платеж завершен
    /**
     * While the cancel dialog is open, back presses go to the default handling instead of
     * reopening it.
     */
    private boolean showExit = false; // показываем диалог завешения
    /**
     * Cleared in onDetach so the 5-second status polling stops.
     */
    private boolean checkProcess = true; // Идет процесс проверки состояния

    /**
     * Настройка представления для различных приложений
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState This fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Возвращает представление
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_payment_process, container, false);
        init();
        mMessage = mMainView.findViewById(R.id.messageText);
        mMainView.findViewById(R.id.settings_cancel).setOnClickListener(view -> {
            Metrics.event("press_cancel", 0L);
            exit();
        });
        if (getActivity() == null) return mMainView;
        // A default result is set first, so the caller gets hide_dialog even if the user leaves
        // before any payment state is known.
        getActivity().setResult(ActivityResult.hide_dialog.index());
        // задаем сумму оплаты
        price = Math.round(getActivity().getIntent().getFloatExtra("price", 0f) * 100f) / 100f;
        Log.i(TAG, "price:" + price);
        // The previous screen sends digits only. "+7" is prepended here and stripped again with
        // substring(2) wherever the masked phone is shown.
        phone = "+7" + getActivity().getIntent().getStringExtra("phone");
        PayForms payForms = (PayForms) getActivity().getIntent().getSerializableExtra("payForms");
        // Without pay forms or user accounts, no request is made and the screen stays on the
        // loader.
        if (payForms != null && Users.user != null && Users.user.accounts != null) {
            Users.Account account = Users.user.accounts[0];
            account.loadPayInfoPhone(payForms, phone, price, new Users.Account.PayInfo.load() {
                    @Override
                    public void onLoad(Users.Account.PayInfo payData) {
                        payInfo = payData;
                        Log.i(TAG, "url:" + payInfo.full_url);
                        showResult();
                    }

                    @Override
                    public void onError(int errCode, Message message) {
                        // A null message gets a fixed fallback text; otherwise the server's error
                        // text is shown.
                        if (message == null || message.error == null) showFail("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043b\u0430\u0442\u0435\u0436\u0430. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435");
                        else showFail(message.error.message);
                    }
                }
            );
        }
        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only a back key-down while no confirmation dialog is shown triggers exit. Every other
        // key falls through to default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && GlobalVar.isBack(event) && !showExit) {
            if (getActivity() == null) return super.dispatchKeyEvent(event);
            getActivity().runOnUiThread(this::exit);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void showFail(String message) {
        if (getActivity() == null) return;
        Metrics.event("settings_payment_process_fail", 0L);
        mMainView.findViewById(R.id.loader).setVisibility(View.GONE);
        mMainView.findViewById(R.id.done).setVisibility(View.VISIBLE);
        ((ImageView) mMainView.findViewById(R.id.done)).setImageDrawable(getResources().getDrawable(R.drawable.warning));
        mMessage.setText(message);
        ((Button) mMainView.findViewById(R.id.settings_cancel)).setText(R.string.settings_payment_ok);
        mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
    }

    private void showOk() {
        if (getActivity() == null) return;
        paymentComplete = true;
        Metrics.event("settings_payment_process_ok", 0L);
        mMainView.findViewById(R.id.loader).setVisibility(View.GONE);
        mMainView.findViewById(R.id.done).setVisibility(View.VISIBLE);
        mMessage.setText((getString(R.string.payment_phone_message_ok,
                PropertyWrapper.amount(price))));
        ((Button) mMainView.findViewById(R.id.settings_cancel)).setText(R.string.settings_payment_ok);
        mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
        if (getActivity() == null) return;
        // On success the packet is subscribed. QuickPackets contributes its packets array; any
        // other packet is treated as a single Packet.
        final DataObject currPacket = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
        if (currPacket != null) {
            Packet[] packets;
            if (currPacket instanceof QuickPackets) packets = ((QuickPackets) currPacket).packets;
            else packets = new Packet[]{(Packet) currPacket};
            Intent intent = new Intent();
            Users.subscribes(packets, new Subscription.Loader() {
                @Override
                public void onLoad(Subscription[] list) {
                    // pay_state 1 means the subscription succeeded and 2 means it failed. The
                    // caller reads it from the result intent.
                    intent.putExtra("pay_state", 1);
                    if (getActivity() == null) return;
                    getActivity().setResult(ActivityResult.hide_dialog.index(), intent);

                }
                @Override
                public void onError(int errCode, Message message) {
                    intent.putExtra("pay_state", 2);
                    if (getActivity() == null) return;
                    getActivity().setResult(ActivityResult.hide_dialog.index(), intent);
                    ((ImageView) mMainView.findViewById(R.id.done)).setImageDrawable(getResources().getDrawable(R.drawable.warning));
                    if (message == null || message.error == null) return;
                    mMessage.setText(message.error.message);
                }
            });
        }
    }

    /**
     * Выход, попытка отменаить
     */
    private void exit() {
        if (getActivity() == null) return;
        DataObject currPacket = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
        // есть оплата / подписка показываем диалог прерывания
        if (paymentComplete || currPacket == null) {
            getActivity().finish();
            return;
        }
        DialogTools.confirm(getString(R.string.cancel_payment_tile),
                getString(R.string.cancel_payment_message),
                getString(R.string.cancel_payment_message_cancel),
                getString(R.string.cancel_payment_message_ok),
                (DialogInterface dialog, int which) -> {
                    showExit = false;
                    // Only the negative button closes the screen; any other button just dismisses
                    // the dialog.
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        if (getActivity() != null) getActivity().finish();
                    }
                });
        showExit = true;
    }

    /**
     * Проверка состояния платежа
     */
    private void showResult() {
        // Polling stops here once the fragment is detached. A callback that is already posted
        // still runs once but returns at this check.
        if (!checkProcess) return;
        payInfo.transaction.info(new Users.Account.Transaction.loadOne() {
            @Override
            public void onLoad(Users.Account.Transaction data) {
                Log.i(TAG, "url:" + data.status);
                // While the status is "in_progress", the status is checked again every 5000 ms.
                // "complete" finishes the flow and "error" shows the failure. Any other status
                // ends polling and leaves the screen unchanged.
                if (data.status.equals("in_progress")) {
                    // Ждем завершение и повторяем запрос
                    new Handler().postDelayed(() -> showResult(), 5000);
                    mMessage.setVisibility(View.VISIBLE);
                    String email = Users.user.provider.landing.support.email;
                    if (Users.user.provider.landing.support.phone != null)
                        email = Users.user.provider.landing.support.phone;
                    mMessage.setText(getString(R.string.payment_phone_message,
                            data.getStringId(), PropertyWrapper.amount(price), GlobalVar.maskedText2("+7 (000) 000-00-00", phone.substring(2)), email));
                }
                // Оплачено и подписали
                if (data.status.equals("complete")) {
                    showOk();
                }
                if (data.status.equals("error"))
                    showFail(data.statusDescription);
            }

            @Override
            public void onError(int errCode, Message message) {
                // A failed status request reports the error and does not reschedule polling.
                GlobalVar.GlobalVars().error(message, 4L);
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        checkProcess = false;
    }
}
