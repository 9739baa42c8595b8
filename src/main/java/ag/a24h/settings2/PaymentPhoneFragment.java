package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.settings2.widgets.PaymentInputFragment;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Ввод номера телефона, для оплаты
 */
public class PaymentPhoneFragment extends PaymentInputFragment {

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
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The phone from the user profile prefills the field; a signed-out user closes the screen
        // instead.
        mMainView = super.onCreateView(inflater, container, savedInstanceState);
        if (Users.user != null) {
            value = Users.user.phone;
            if (value == null) value = "";
            // A stored phone longer than 10 characters carries a leading country digit. It is
            // shown once at full length, which also enables Next, and then the first character is
            // dropped. Example: "79001234567" becomes "9001234567".
            if (value.length() > 10) {
                showValue();
                value = value.substring(1);
                btnNext.requestFocus();
            }
            // The input allows up to 11 characters, though the mask below has room for only 10
            // digits.
            maxValue = 11; // длина
            if (mMainView != null) {
                ((TextView) mMainView.findViewById(R.id.title)).setText(R.string.settings_payment_sbol);
                if (mMainView.findViewById(R.id.buttons).getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mMainView.findViewById(R.id.buttons).getLayoutParams();
                    layoutParams.setMargins(0, GlobalVar.scaleVal(70), 0, 0);
                }
                showValue();
            }
            if (valueShow instanceof EditText) {
                ((EditText) valueShow).setInputType(InputType.TYPE_CLASS_PHONE);
            }
        } else {
            getActivity().finish();
        }
        return mMainView;
    }

    /**
     * Отображение значения в поле редактирования
     */
    @Override
    protected void showValue() {
        // Next is enabled and focusable only once 10 digits are present, which is one full mask.
        btnNext.setEnabled(value.length() >= 10);
        btnNext.setFocusable(value.length() >= 10);
        if (btnNext.isFocusable()) btnNext.requestFocus();
        // "+7" is fixed text in the mask, so value holds only the digits after it.
        String masked = "+7 (000) 000-00-00";
        String showMasked = GlobalVar.maskedText2(masked, value);
        valueShow.setText(showMasked);
    }

    @Override
    protected void pay(boolean change) {
        super.pay(change);
        if (getActivity() == null) return;
        DataObject currPacket = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
        if (currPacket != null) {
            if (currPacket instanceof QuickPackets) {
                Log.i(TAG, "Packet:" + ((QuickPackets) currPacket).getTitle());
            }
        }
        float price = getActivity().getIntent().getFloatExtra("price", 0f);
        Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
        // The next page depends on the packet extra: 320 when there is none, 321 for QuickPackets,
        // 322 for any other packet.
        if (currPacket == null) {
            intent.putExtra("page", 320);
        } else {
            if (getActivity().getIntent().getSerializableExtra("packet") instanceof QuickPackets) {
                intent.putExtra("page", 321);
            } else {
                intent.putExtra("page", 322);
            }
        }
        intent.putExtra("price", price);
        intent.putExtra("payForms", getActivity().getIntent().getSerializableExtra("payForms"));
        intent.putExtra("packet", getActivity().getIntent().getSerializableExtra("packet"));
        // The phone is passed without "+7"; the process screen adds it back.
        intent.putExtra("phone", value);
        startActivityForResult(intent, 100);
    }
}
