/*
 * Binds IconMenu items into menu cells with an icon and a title, and keeps one highlighted border
 * across every cell that this presenter instance binds. The field selected remembers the border of
 * the last cell that gained focus. Both the focus listener set in bind and bind itself call
 * focus(), which deselects the old border and selects the new one. Losing focus changes nothing,
 * so the highlight stays until another cell gains focus or the remembered holder is unbound.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h._leanback.models.IconMenu;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class IconMenuPresenter extends Presenter {
    private static final String TAG = IconMenuPresenter.class.getCanonicalName();
    /**
     * This field is shared by all holders of this presenter, so selecting one cell's border always
     * deselects the one selected before.
     */
    protected View selected;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_icon_menu, parent, false);
        return new ViewHolder(view);
    }

    /**
     * When hasFocus is false, nothing happens, and the last focused cell keeps its selected
     * border.
     */
    protected void focus(boolean hasFocus, View view) {
        View border = view.findViewById(R.id.border);
        Log.i(TAG, "focus:" + hasFocus);
        if (hasFocus) {
            if (this.selected != null)
                this.selected.setSelected(false);
            border.setSelected(true);
            this.selected = border;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        IconMenu icon_menu = (IconMenu) item;

        View view = viewHolder.view;
        // An empty item becomes an invisible, non-focusable slot and returns before the icon,
        // title and listener are set.
        if (icon_menu.empty) {
            view.setFocusable(false);
            view.setVisibility(View.INVISIBLE);
            return;
        }
        view.setFocusable(true);
        view.setVisibility(View.VISIBLE);

        ImageView image = view.findViewById(R.id.icon);

        // An icon value of 0 means no icon, so the image is hidden and cleared. Any other value is
        // used as a drawable resource id.
        if (icon_menu.icon == 0) {
            ((ImageView) image).setVisibility(View.GONE);
            image.setImageDrawable(null);
        } else if (view.getResources() != null) {
            image.setVisibility(View.VISIBLE);
            image.setImageDrawable(view.getResources().getDrawable(icon_menu.icon));
        }

        view.setOnFocusChangeListener((view1, hasFocus) -> {
            focus(hasFocus, view);
        });

        ((TextView) view.findViewById(R.id.title)).setText(icon_menu.getName());

        // Calling focus() with the view's current focus state re-selects the border when a cell
        // that already has focus is rebound.
        focus(view.isFocused(), view);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // The border is released only when this holder's border is the remembered one, so
        // unbinding other cells leaves the highlight alone.
        if (selected != null && viewHolder.view.findViewById(R.id.border) == selected) { selected.setSelected(false); selected = null; }
    }

}
