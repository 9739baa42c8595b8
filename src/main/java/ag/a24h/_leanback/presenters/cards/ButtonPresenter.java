/*
 * Builds and binds the rows of a list of server buttons. Each row's label comes from the bound
 * Button, and a focus listener switches the background and text between the focus and normal
 * settings colours. Binding paints the current focus state at once, and unbinding drops the
 * listener.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.widget.Button;
import ag.common.data.DataObjectAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

/**
 * Row of a list of server buttons (api.widget.Button, e.g. the choices of ConfirmListDialog):
 * the label on a background that lights up with focus.
 */
public class ButtonPresenter extends Presenter {
    private static final String TAG = ButtonPresenter.class.getSimpleName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_button, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Both child views are looked up by id and skipped when absent, so a layout without a bg or
     * title view still recolours whatever it has.
     */
    protected void focus(boolean hasFocus, View view) {
        View bg = view.findViewById(R.id.bg);
        if (bg != null)
            bg.setBackgroundColor(view.getResources().getColor(hasFocus ? R.color.settings_background_color_focus : R.color.settings_background_color));
        TextView title = view.findViewById(R.id.title);
        if (title != null)
            title.setTextColor(view.getResources().getColor(hasFocus ? R.color.settings_text_color_focus : R.color.settings_text_color));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Items wrapped in a DataView are unwrapped to their object, and anything that is not a
        // Button leaves the view as it was.
        if (item instanceof DataObjectAdapter.DataView)
            item = ((DataObjectAdapter.DataView) item).object;
        if (!(item instanceof Button)) return;
        Button button = (Button) item;
        View view = viewHolder.view;
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        ((TextView) view.findViewById(R.id.title)).setText(button.label == null ? "" : button.label);
        view.setOnFocusChangeListener((v, hasFocus) -> focus(hasFocus, view));
        // Painting the current state now makes a recycled view that already holds focus look right
        // without waiting for a focus change.
        focus(view.isFocused(), view);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // With the listener gone, focus changes no longer recolour a view that is not bound to a
        // button.
        viewHolder.view.setOnFocusChangeListener(null);
    }
}
