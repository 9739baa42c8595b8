/*
 * Binds a payment form to a settings row that shows its title and description, with an arrow that
 * fades out while the row holds focus.
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.billing.PayForms;
import ag.common.tools.GlobalVar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class PayFormsPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_pay_form, parent, false);
        return new ViewHolder(view);
    }

    /**
     * On gaining focus it announces the form through the GlobalVar action "focus_item" with its
     * id. The value text's selected state tracks focus. The arrow fades over 300 ms to transparent
     * on focus and back to opaque on blur.
     */
    private void focus(boolean hasFocus, View view, PayForms object){
        if( hasFocus ) GlobalVar.GlobalVars().action("focus_item", object.getId(), object );
        ((TextView)view.findViewById( R.id.value)).setSelected(hasFocus);
        ImageView arrow = view.findViewById(R.id.arrow);
        arrow.animate().setDuration(300).alpha( hasFocus ? 0.f : 1.f).start();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Object item) {
        PayForms object = (PayForms) item;
        View view = holder.view;
        view.setOnFocusChangeListener((v, hasFocus)->focus(hasFocus,view, object));
        ((TextView)view.findViewById( R.id.name)).setText( object.title );
        // Syncs the row with its current focus at bind time, so a row bound while already focused
        // also fires focus_item.
        focus(view.isFocused(), view, object);
        TextView text = view.findViewById(R.id.value);
        text.setText( object.description );
    }

    @Override
    public void onUnbindViewHolder(ViewHolder holder) {
    }

}
