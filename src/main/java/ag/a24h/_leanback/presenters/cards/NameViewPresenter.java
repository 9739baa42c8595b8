/*
 * Renders a Name item as a focusable text label. The label's colour shows whether the item is
 * selected, and focus changes are passed to an overridable hook.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class NameViewPresenter extends Presenter {
    private final static String TAG = NameViewPresenter.class.getSimpleName();


    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_view_name, parent, false);
        return new Presenter.ViewHolder(view);
    }

    /**
     * Hook for subclasses to react to focus. It is called on every focus change and once at bind
     * time; here it only logs the state.
     */
    protected void focus(boolean hasFocus)
    {

        Log.i(TAG, "focus:" + hasFocus);

    }

    @Override
    public void onBindViewHolder(final Presenter.ViewHolder viewHolder, Object item) {
        // Items that are not a Name are ignored, so the recycled view keeps whatever it showed
        // before.
        if (!(item instanceof Name)) return;
        Name name =(Name)item;
        View view = viewHolder.view;

        view.setFocusable(true);
        view.setVisibility(View.VISIBLE);
        view.setOnFocusChangeListener((v, hasFocus) -> { focus(hasFocus); });



        TextView textView = view.findViewById(R.id.title);
        textView.setText(name.getName());
        // A selected name uses label_select; any other name uses focusing_label_focus, whatever
        // its focus state.
        textView.setTextColor(viewHolder.view.getResources().getColor(name.isSelect() ? R.color.label_select : R.color.focusing_label_focus));
        // Syncs the hook with the view's current focus, because a recycled view may already hold
        // focus and would not fire a change event.
        focus(view.isFocused());
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {

    }

}
