/*
 * Binds an Info item into a name and value line and recolours both texts whenever the line gains
 * or loses focus. onBindViewHolder fills the texts, sets the focus listener and calls focus once,
 * so a reused view starts with the colour of its current focus state.
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.models.system.Info;
import ag.common.data.DataObjectAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

/**
 * Line of the device information page: the name of the parameter and its value. The lines are
 * only read, but stay focusable so the list can be scrolled.
 */
public class InfoPresenter extends Presenter {
    private static final String TAG = InfoPresenter.class.getSimpleName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.presenter_info, viewGroup, false);
        return new ViewHolder(v);
    }

    private void focus(boolean b, View view) {
        TextView name = view.findViewById(R.id.name);
        TextView value = view.findViewById(R.id.value);
        // Focused lines use the focus text colour and other lines the normal one; both texts
        // always share the same colour.
        int color = view.getResources().getColor(b ? R.color.settings_text_color_focus : R.color.settings_text_color);
        if (name != null) name.setTextColor(color);
        if (value != null) value.setTextColor(color);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {
        if (o instanceof DataObjectAdapter.DataView)
            o = ((DataObjectAdapter.DataView) o).object;
        // After a DataView is unwrapped, any item that is not Info leaves the view unchanged.
        if (!(o instanceof Info)) return;
        Info info = (Info) o;
        View view = viewHolder.view;
        view.setFocusable(true);
        ((TextView) view.findViewById(R.id.name)).setText(info.getName());
        ((TextView) view.findViewById(R.id.value)).setText(info.getValue() == null ? "" : info.getValue());
        view.setOnFocusChangeListener((v, b) -> focus(b, v));
        focus(view.isFocused(), view);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
