/*
 * Presenter for a settings row made of a name and a value line whose text depends on the item
 * type. SELECT shows a looked-up value unless the item carries its own, CHECKBOX shows on/off text
 * from a stored boolean preference, and other types show the description. The arrow fades out on
 * focus and back in on blur for every row, whatever its type.
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.settings2.RestrictionsFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class SettingsMenuPresenter extends Presenter {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        final View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.presenter_settings_menu, viewGroup, false);
        return new ViewHolder(v);
    }

    /**
     * No type check here. Alpha goes to 0 when focused and to 1 otherwise, over 200 ms.
     */
    private void focus(boolean b, View view ) {
        view.findViewById(R.id.arrow).animate().setDuration(200).alpha((b ? .0f : 1.0f)).start();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {
        SettingsTypeMenu settingsTypeMenu = (SettingsTypeMenu)o;

        View view = ((View)viewHolder.view);
        view.setOnFocusChangeListener((v, b) -> focus( b, v ));
        String name = settingsTypeMenu.name;

        ((TextView) view.findViewById(R.id.name)).setText(name);
        view.setFocusable(true);
        // Applies the current focus state at bind time, since a reused view may still carry the
        // alpha left by its previous item.
        focus(view.isFocused(), view);

        TextView val = view.findViewById(R.id.value);
        switch (settingsTypeMenu.type){
            case SELECT:
                val.setText(RestrictionsFragment.ListAdapter.value(settingsTypeMenu.key, settingsTypeMenu.id));
                // A non-empty value on the item replaces the looked-up text. Null or empty keeps
                // the lookup result.
                if (settingsTypeMenu.value != null && !settingsTypeMenu.value.isEmpty()) {
                    val.setText( settingsTypeMenu.value );
                }
                break;
            case CHECKBOX:
                // With no current activity the text is not set in this branch, so the view keeps
                // whatever text it already had.
                Activity activity = WinTools.CurrentActivity();
                if (activity != null) {
                    boolean b  = GlobalVar.GlobalVars().getPrefBoolean(settingsTypeMenu.key);
                    val.setText((b) ? activity.getString(R.string.state_value_on) : activity.getString(R.string.state_value_off));
                }
                break;
            default:
                val.setText(settingsTypeMenu.description);
                break;
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
