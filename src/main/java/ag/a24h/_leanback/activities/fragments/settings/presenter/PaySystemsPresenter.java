/*
 * Binds a PurchaseOffer.PaySystems item into a button and redraws its background and title
 * whenever focus changes. onBindViewHolder sets the texts, sets the focus listener and applies the
 * current focus state once, so a recycled view does not keep the colours of its previous item.
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.billing.PurchaseOffer;
import ag.common.data.DataObjectAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

/**
 * Button of a payment method of an offer (PurchaseOffer.PaySystems): its title (or name) and,
 * when present, its description under it.
 */
public class PaySystemsPresenter extends Presenter {
    private static final String TAG = PaySystemsPresenter.class.getSimpleName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.presenter_pay_systems, viewGroup, false);
        return new ViewHolder(v);
    }

    /**
     * Focus changes only the background and the title colour; the description keeps its own
     * colour.
     */
    private void focus(boolean b, View view) {
        View bg = view.findViewById(R.id.bg);
        if (bg != null)
            bg.setBackgroundColor(view.getResources().getColor(b ? R.color.settings_background_color_focus : R.color.settings_background_color));
        TextView title = view.findViewById(R.id.title);
        if (title != null)
            title.setTextColor(view.getResources().getColor(b ? R.color.settings_text_color_focus : R.color.settings_text_color));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {
        if (o instanceof DataObjectAdapter.DataView)
            o = ((DataObjectAdapter.DataView) o).object;
        // After a DataView is unwrapped, any other item leaves the view unchanged.
        if (!(o instanceof PurchaseOffer.PaySystems)) return;
        PurchaseOffer.PaySystems paySystems = (PurchaseOffer.PaySystems) o;
        View view = viewHolder.view;
        view.setFocusable(true);
        // Focusable in touch mode as well, so the button can hold focus without a D-pad.
        view.setFocusableInTouchMode(true);

        // Falls back to name when the title is null or empty: title "" with name "Card" shows
        // "Card", and both null show empty text.
        String title = paySystems.title != null && !paySystems.title.isEmpty() ? paySystems.title : paySystems.name;
        ((TextView) view.findViewById(R.id.title)).setText(title == null ? "" : title);
        TextView description = view.findViewById(R.id.description);
        if (description != null) {
            // With no description the row is GONE and takes no space, so the title stands alone on
            // the button.
            boolean has = paySystems.description != null && !paySystems.description.isEmpty();
            description.setText(has ? paySystems.description : "");
            description.setVisibility(has ? View.VISIBLE : View.GONE);
        }
        view.setOnFocusChangeListener((v, b) -> focus(b, v));
        focus(view.isFocused(), view);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
