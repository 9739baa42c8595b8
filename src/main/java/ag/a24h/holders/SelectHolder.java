/*
 * Binds a settings action row and keeps its background and text colors in step with focus. setData
 * writes the text and paints for the current focus, and onFocusChange repaints through show on
 * each change.
 */
package ag.a24h.holders;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Row of an action list in the simple dialogs (a Name: retry, settings, exit...): the text on a
 * background that lights up with focus.
 */
public class SelectHolder extends JViewHolder {
    private final static String TAG = SelectHolder.class.getSimpleName();

    protected final TextView title;
    protected final View bg;

    public SelectHolder(ViewGroup parent, ApiViewAdapter<?> adapter) {
        this(inflate(parent, R.layout.holder_select), adapter);
    }

    public SelectHolder(View itemView, ApiViewAdapter<?> adapter) {
        super(itemView, adapter);
        title = itemView.findViewById(R.id.title);
        bg = itemView.findViewById(R.id.bg);
    }

    @Override
    public void setData(JObject data) {
        super.setData(data);
        // A Name shows getName(), null data shows an empty string, and any other record shows its
        // toString().
        if (title != null)
            title.setText(data instanceof Name ? ((Name) data).getName() : (data == null ? "" : data.toString()));
        // Painting at bind time covers a recycled row that already has focus.
        show(itemView.hasFocus());
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        super.onFocusChange(v, hasFocus);
        show(hasFocus);
    }

    /**
     * Views missing from the layout are skipped, so each color is set only where its view exists.
     */
    protected void show(boolean hasFocus) {
        if (bg != null)
            bg.setBackgroundColor(itemView.getResources().getColor(hasFocus ? R.color.settings_background_color_focus : R.color.settings_background_color));
        if (title != null)
            title.setTextColor(itemView.getResources().getColor(hasFocus ? R.color.settings_text_color_focus : R.color.settings_text_color));
    }
}
