/*
 * Collects a payment amount and hands it to the settings activity, together with the payment forms
 * and the package taken from the incoming intent. onCreateView reads the PayForms object from the
 * payment extra, and pay later uses it to pick the target page. When the forms exist but have no
 * phone, an access notice is shown; otherwise the button row is pushed down.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.billing.PayForms;
import ag.a24h.settings2.widgets.PaymentInputFragment;
import ag.common.tools.GlobalVar;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Фрагмент экрана ввода суммы платежа
 */
public class PaymentAmountFragment extends PaymentInputFragment {

    /**
     * Read once in onCreateView; null when the opening intent had no payment extra.
     */
    private PayForms payForms;

    /**
     * Переход на страницу оплаты с введённой суммой.
     */
    @Override
    protected void pay(boolean paySubscribe) {
        super.pay(paySubscribe);
        if (getActivity() != null) {

            Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);

            // The target page depends on the forms: no forms gives 304, forms with a phone give
            // 302, and all others give 303.
            if (payForms == null)
                intent.putExtra("page", 304);
            else if (payForms.hasPhone())
                intent.putExtra("page", 302);
            else
                intent.putExtra("page", 303);

            // When the input view is an EditText, its current text replaces value.
            if (valueShow instanceof EditText)
                value = ((EditText) valueShow).getText().toString();

            // An empty field becomes price 0 (for example "" becomes "0", which becomes 0.0f),
            // because Float.parseFloat rejects an empty string.
            if (value.isEmpty()) value = "0";

            Log.i(TAG, "value: " + value);
            intent.putExtra("payForms", payForms);
            intent.putExtra("payment_subscribe", paySubscribe);
            float amount = Float.parseFloat(value);
            intent.putExtra("price", amount);

            // The packet extra is passed through unchanged from the intent that opened this
            // activity.
            intent.putExtra ("packet", getActivity().getIntent().getSerializableExtra("packet"));

            startActivityForResult(intent, 100);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = super.onCreateView(inflater, container, savedInstanceState);

        if (getActivity() != null){
            payForms = (PayForms)getActivity().getIntent().getSerializableExtra("payment");

            // Only forms without a phone get the HTML notice. In every other case, including null
            // forms, the buttons row gets a top margin of scaleVal(120), but only when it uses
            // LinearLayout params.
            if (payForms != null && !payForms.hasPhone()){
                paymentAccess.setVisibility(View.VISIBLE);
                Spanned desc = Html.fromHtml(getString(R.string.settings_payment_access));
                paymentAccess.setText(desc);
            } else if ( mMainView.findViewById(R.id.buttons).getLayoutParams() instanceof LinearLayout.LayoutParams)
                ((LinearLayout.LayoutParams) mMainView.findViewById(R.id.buttons).getLayoutParams()).setMargins(0, GlobalVar.scaleVal(120), 0, 0);
        }

        return mMainView;
    }
}
