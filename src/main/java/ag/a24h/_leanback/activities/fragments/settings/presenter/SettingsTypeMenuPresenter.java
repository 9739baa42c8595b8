/*
 * Minimal presenter that inflates a settings type row and writes only the item's name. It sets no
 * focus handling, and unbinding does nothing.
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.settings2.models.SettingsTypeMenu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class SettingsTypeMenuPresenter extends Presenter {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        final View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.presenter_settings_type_menu, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {
        // Every item given to this presenter must be a SettingsTypeMenu, or the cast throws
        // ClassCastException on bind.
        SettingsTypeMenu settingsTypeMenu = (SettingsTypeMenu)o;
        String name = settingsTypeMenu.name;
        ((TextView)((View)viewHolder.view).findViewById(R.id.name)).setText(name);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
