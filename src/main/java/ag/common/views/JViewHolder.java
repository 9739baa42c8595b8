/*
 * Row holder of an ApiViewAdapter list. It keeps the JObject the row shows (setData / data()),
 * makes the row focusable and reports focus gains and clicks back to its adapter, which passes them
 * to the list's listener as FocusType.focus and FocusType.click. Subclasses draw the row: they
 * override setData (call super first) to fill their views, and onFocusChange (call super first) to
 * restyle the row.
 *
 * A holder class given to ApiViewAdapter as Class<? extends JViewHolder> is created by reflection,
 * so it needs one of these constructors (public or package-private, in a top-level or static
 * nested class):
 *   (ViewGroup parent, ApiViewAdapter adapter) - the holder inflates its own row layout;
 *   (View itemView, ApiViewAdapter adapter)    - together with a static int field LAYOUT naming the
 *                                                row layout, which the adapter inflates.
 */
package ag.common.views;

import ag.common.models.JObject;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class JViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener, View.OnClickListener {
    private final static String TAG = JViewHolder.class.getSimpleName();

    protected final ApiViewAdapter<?> adapter;
    private JObject data;

    public JViewHolder(@NonNull View itemView, ApiViewAdapter<?> adapter) {
        super(itemView);
        this.adapter = adapter;
        itemView.setFocusable(true);
        itemView.setClickable(true);
        itemView.setOnFocusChangeListener(this);
        itemView.setOnClickListener(this);
    }

    /**
     * Inflates a row layout for a holder constructor that takes the parent ViewGroup.
     */
    public static View inflate(ViewGroup parent, @LayoutRes int layout) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    public void setData(JObject data) {
        this.data = data;
    }

    public JObject data() {
        return data;
    }

    public ApiViewAdapter<?> getAdapter() {
        return adapter;
    }

    /**
     * True when the row shows the adapter's active item (the selectedId given to the adapter).
     */
    public boolean isActive() {
        return adapter != null && data != null && adapter.getActiveId() == data.getId();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && adapter != null)
            adapter.onItemFocus(this);
    }

    @Override
    public void onClick(View v) {
        if (adapter != null)
            adapter.onItemClick(this);
    }
}
