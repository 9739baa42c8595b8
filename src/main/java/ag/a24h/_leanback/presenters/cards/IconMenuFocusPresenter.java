/*
 * Binds IconMenuFocus entries into icon-menu views. Each bound entry gets its title and a focus
 * listener that picks the icon for the current focus state and moves the selected state to the
 * focused entry's border. The selected field holds the one border marked selected across all views
 * of this presenter, so each new focus clears the previous mark, and unbinding a view clears it
 * when that view owns it.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h._leanback.models.IconMenuFocus;
import ag.common.data.DataObjectAdapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

/**
 * Icon menu entries that swap their icon on focus (IconMenuFocus). As in IconMenuPresenter, the
 * border of the most recently focused entry stays selected.
 */
public class IconMenuFocusPresenter extends Presenter {
    private static final String TAG = IconMenuFocusPresenter.class.getSimpleName();
    /**
     * The border currently marked selected, shared by every view this presenter binds, or null
     * when none is.
     */
    protected View selected;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_icon_menu, parent, false);
        return new ViewHolder(view);
    }

    protected void focus(boolean hasFocus, View view, IconMenuFocus iconMenu) {
        Log.i(TAG, "focus:" + hasFocus);
        View border = view.findViewById(R.id.border);
        // Only gaining focus moves the mark, and losing focus leaves the border selected, which is
        // how the last focused entry stays marked.
        if (hasFocus && border != null) {
            if (selected != null)
                selected.setSelected(false);
            border.setSelected(true);
            selected = border;
        }
        // The icon is swapped on both gaining and losing focus, taken from getIcon for the new
        // state.
        showIcon(view, iconMenu.getIcon(hasFocus));
    }

    protected void showIcon(View view, int icon) {
        ImageView image = view.findViewById(R.id.icon);
        if (image == null) return;
        // 0 means no icon
        if (icon == 0) {
            image.setVisibility(View.GONE);
            image.setImageDrawable(null);
        } else {
            image.setVisibility(View.VISIBLE);
            // A non-zero icon is used directly as a drawable resource id.
            image.setImageDrawable(view.getResources().getDrawable(icon));
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        if (item instanceof DataObjectAdapter.DataView)
            item = ((DataObjectAdapter.DataView) item).object;
        if (!(item instanceof IconMenuFocus)) return;
        IconMenuFocus iconMenu = (IconMenuFocus) item;

        View view = viewHolder.view;
        // an empty entry keeps its slot but is invisible and cannot take focus
        if (iconMenu.empty) {
            view.setFocusable(false);
            view.setVisibility(View.INVISIBLE);
            return;
        }
        view.setFocusable(true);
        view.setVisibility(View.VISIBLE);

        TextView title = view.findViewById(R.id.title);
        if (title != null)
            title.setText(iconMenu.getName());

        view.setOnFocusChangeListener((v, hasFocus) -> focus(hasFocus, view, iconMenu));
        // Painting the current state now makes a recycled view that already holds focus show the
        // focused icon and border at once.
        focus(view.isFocused(), view, iconMenu);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // The view's own border is compared with the shared mark, so only a view that owns it
        // clears it, and another entry's mark survives recycling.
        if (selected != null && viewHolder.view.findViewById(R.id.border) == selected) {
            selected.setSelected(false);
            selected = null;
        }
    }
}
