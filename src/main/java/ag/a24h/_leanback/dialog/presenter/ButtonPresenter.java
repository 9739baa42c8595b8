/*
 * Renders each action button of a dialog list. onCreateViewHolder inflates the row layout.
 * onBindViewHolder unwraps the item to a Name, sets its title and routes focus changes to focus(),
 * which sets the title's opacity, typeface and colour for the focused or unfocused state.
 * onUnbindViewHolder removes that focus listener again.
 */
package ag.a24h._leanback.dialog.presenter;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.common.data.DataObjectAdapter;
import ag.system.CalligraphyManger;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

/**
 * Action button of a dialog's button list (a Name row). The focus frame is drawn by the dialog
 * under the list; the row itself only brightens its text and switches to the focus typeface.
 */
public class ButtonPresenter extends Presenter {
    private static final String TAG = ButtonPresenter.class.getSimpleName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_dialog_button, parent, false);
        return new ViewHolder(view);
    }

    /**
     * A row layout without a title view is left untouched; the focused title is fully opaque and
     * the unfocused one is dimmed to 0.6.
     */
    protected void focus(boolean hasFocus, View view) {
        TextView title = view.findViewById(R.id.title);
        if (title == null) return;
        title.setAlpha(hasFocus ? 1f : 0.6f);
        title.setTypeface(hasFocus ? CalligraphyManger.getFaceFocus() : CalligraphyManger.getFace());
        title.setTextColor(view.getResources().getColor(hasFocus ? R.color.button_focus_text : R.color.textLabel));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Adapters may pass the Name itself or a DataObjectAdapter.DataView wrapping it; any other
        // item leaves the row unbound.
        if (item instanceof DataObjectAdapter.DataView)
            item = ((DataObjectAdapter.DataView) item).object;
        if (!(item instanceof Name)) return;
        Name name = (Name) item;
        View view = viewHolder.view;
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        ((TextView) view.findViewById(R.id.title)).setText(name.getName());
        view.setOnFocusChangeListener((v, hasFocus) -> focus(hasFocus, view));
        // The listener only fires on later focus changes, so the look is applied now for a view
        // that is already focused when bound.
        focus(view.isFocused(), view);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        viewHolder.view.setOnFocusChangeListener(null);
    }
}
