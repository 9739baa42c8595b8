/*
 * Presenter for a compact settings option, inflated from the small layout. While the row is
 * focused a border is visible. On each focus gain a "focus_item" action carries the item's id and
 * the item to global listeners. The arrow is visible only for SELECT items.
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.tools.GlobalVar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class SettingsSelectSmallPresenter extends Presenter {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        final View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.presenter_settings_select_small_menu, viewGroup, false);
        return new ViewHolder(v);
    }

    /**
     * The border is toggled on every focus change, while the action fires only when focus arrives.
     */
    private void focus(boolean b, View view, SettingsTypeMenu settingsTypeMenu) {
        view.findViewById(R.id.border).setVisibility( (b?View.VISIBLE:View.GONE) );
        if (b) GlobalVar.GlobalVars().action("focus_item", settingsTypeMenu.getId(), settingsTypeMenu);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {
        SettingsTypeMenu settingsTypeMenu = (SettingsTypeMenu)o;
        View view = ((View)viewHolder.view);
        view.setOnFocusChangeListener((v, b) -> focus(b, v, settingsTypeMenu));
        String name = settingsTypeMenu.name;
        ((TextView)view.findViewById(R.id.name)).setText(name);
        // A view that is already focused when bound sends focus_item for the newly bound item.
        focus(view.isFocused(), view, settingsTypeMenu);
        view.findViewById(R.id.arrow).setVisibility( (settingsTypeMenu.type == SettingsTypeMenu.MenuType.SELECT ? View.VISIBLE : View.GONE));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
