/*
 * Presenter for a single-line settings option. Each focus gain sends "focus_item" with the item's
 * id and the item, and for SELECT items the arrow is hidden while focused and shown again on blur.
 * Non-SELECT rows keep the arrow GONE throughout, because focus() leaves it alone for them.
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

public class SettingsSelectSingleLinePresenter extends Presenter {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        final View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.presenter_settings_select_singleline_menu, viewGroup, false);
        return new ViewHolder(v);
    }
    
    private void focus(boolean b, View view, SettingsTypeMenu settingsTypeMenu ) {
        // The action goes out before the arrow changes, and only when focus is gained.
        if (b) GlobalVar.GlobalVars().action("focus_item", settingsTypeMenu.getId(), settingsTypeMenu);
        if (settingsTypeMenu.type == SettingsTypeMenu.MenuType.SELECT) {
            view.findViewById(R.id.arrow).setVisibility( (b ? View.GONE : View.VISIBLE));
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {
        SettingsTypeMenu settingsTypeMenu = (SettingsTypeMenu)o;
        View view = ((View)viewHolder.view);
        view.setOnFocusChangeListener((v, b) -> focus(b, v, settingsTypeMenu));
        String name = settingsTypeMenu.name;
        ((TextView)view.findViewById(R.id.name)).setText(name);
        focus(view.isFocused(), view, settingsTypeMenu);
        // For non-SELECT items this is the only place the arrow's visibility is set.
        view.findViewById(R.id.arrow).setVisibility( (settingsTypeMenu.type == SettingsTypeMenu.MenuType.SELECT ? View.VISIBLE : View.GONE));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
