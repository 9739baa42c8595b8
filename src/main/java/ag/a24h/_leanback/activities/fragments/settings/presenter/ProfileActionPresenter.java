/*
 * Binds a profile action to a settings row whose look depends on its SettingsTypeMenu.MenuType.
 * SELECT shows an arrow, ATTENTION colours the name with alert_button, and CHECKBOX shows a switch
 * that reflects whether the profile's role is adult. Focus gained on the row is broadcast as
 * "focus_item_action".
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.models.system.ProfileAction;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.tools.GlobalVar;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.google.android.material.switchmaterial.SwitchMaterial;

public class ProfileActionPresenter extends Presenter {
    private static final String TAG = ProfileActionPresenter.class.getSimpleName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_profile_action, parent, false);
        return new ViewHolder(view);
    }

    private void focus(boolean hasFocus, SettingsTypeMenu object){
        if( hasFocus ) GlobalVar.GlobalVars().action("focus_item_action", object.getId(), object );
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Object item) {
        ProfileAction object = (ProfileAction) item;
        View view = holder.view;
        view.setOnFocusChangeListener((v, hasFocus)->focus(hasFocus, object));
        TextView name =  ((TextView)view.findViewById( R.id.name));
        name.setText( object.name);
        // Runs once at bind time so a row that already holds focus reports itself without waiting
        // for a focus change.
        focus(view.isFocused(), object);
        view.findViewById( R.id.arrow).setVisibility( object.type == SettingsTypeMenu.MenuType.SELECT? View.VISIBLE: View.GONE);
        SwitchMaterial checkbox = view.findViewById(R.id.checkbox );
        // Both branches set a colour because a recycled view keeps the previous item's colour.
        if( object.type == SettingsTypeMenu.MenuType.ATTENTION){
            name.setTextColor( view.getContext().getResources().getColor( R.color.alert_button ));
        }
        else{
            name.setTextColor( view.getContext().getResources().getColor( R.color.focusing_label_focus ));

        }
        if( object.type == SettingsTypeMenu.MenuType.CHECKBOX ){
            checkbox.setVisibility(View.VISIBLE);
            // When profile data is missing, the switch is still shown but keeps whatever checked
            // state the view already had.
            if( view.getResources() != null && object.getProfile() != null && object.getProfile().profile != null ) {
                Log.i(TAG, "role:" +object.getProfile().profile.role );
                // The switch is on for any role other than "adult", including a null role. For
                // example, role "child" gives checked and role "adult" gives unchecked.
                boolean is_role = ! "adult".equals( object.getProfile().profile.role );
                if (is_role != checkbox.isChecked()) {
                    checkbox.setChecked(is_role);
                }
            }
        }
        else{
            checkbox.setVisibility(View.GONE);
        }

    }

    @Override
    public void onUnbindViewHolder(ViewHolder holder) {
    }

}
