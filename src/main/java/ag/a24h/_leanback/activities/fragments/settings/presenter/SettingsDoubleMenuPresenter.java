/*
 * Leanback presenter for a settings row that shows the item's name and, for SELECT items only,
 * fades an arrow out while the row has focus and back in when it loses it. Binding installs a
 * focus listener and also applies the view's current focus state at once, so a reused view matches
 * its new item from the start.
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.settings2.models.SettingsTypeMenu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class SettingsDoubleMenuPresenter extends Presenter {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        final View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.presenter_settings_doublel_menu, viewGroup, false);
        return new ViewHolder(v);
    }

    /**
     * Only SELECT items react. The arrow's alpha moves to 0 when focused and to 1 when not, over
     * 200 ms.
     */
    private void focus(boolean b, View view, SettingsTypeMenu settingsTypeMenu ) {
        if (settingsTypeMenu.type == SettingsTypeMenu.MenuType.SELECT) {
            view.findViewById(R.id.arrow).animate().setDuration(200).alpha((b ? .0f : 1.0f)).start();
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
        // Non-SELECT rows have the arrow GONE, and focus() never changes it for them.
        view.findViewById(R.id.arrow).setVisibility((settingsTypeMenu.type == SettingsTypeMenu.MenuType.SELECT ? View.VISIBLE : View.GONE));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
