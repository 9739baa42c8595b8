/*
 * Binds a parental-restriction menu item to a settings row. CHECKBOX items show a switch read from
 * ParentalSettings by key. The SELECT item with key "ageTime" shows the current AgeTime name.
 * Inactive items are dimmed and cannot take focus. Focus gained on the row is broadcast as
 * "focus_item_action".
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.property.RestrictionMenu;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.tools.GlobalVar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.google.android.material.switchmaterial.SwitchMaterial;

public class RestrictionPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_restriction, parent, false);
        return new ViewHolder(view);
    }

    private void focus(boolean hasFocus, SettingsTypeMenu object){
        if( hasFocus ) GlobalVar.GlobalVars().action("focus_item_action", object.getId(), object );
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Object item) {
        RestrictionMenu object = (RestrictionMenu) item;
        View view = holder.view;
        view.setOnFocusChangeListener((v, hasFocus)->focus(hasFocus, object));
        ((TextView)view.findViewById( R.id.name)).setText(  object.name );
        focus(view.isFocused(), object);

        // The arrow is hidden for every restriction row, whatever its type.
        view.findViewById( R.id.arrow).setVisibility( View.GONE );

        SwitchMaterial checkbox = view.findViewById(R.id.checkbox );

        TextView text = view.findViewById(R.id.value);
        if(object.type == SettingsTypeMenu.MenuType.SELECT ) {
            // equals is called on key, so SELECT items need a non-null key.
            if( object.key.equals( "ageTime")){
                text.setVisibility(View.VISIBLE);
                AgeTime t = AgeTime.current();
                text.setText( t.name );
            } else {
                text.setVisibility(View.GONE);
            }
        }
        else{
            text.setVisibility(View.GONE);
        }
        if( object.type == SettingsTypeMenu.MenuType.CHECKBOX ){
            checkbox.setVisibility(View.VISIBLE);
            // The stored flag for this key decides the switch state on each bind.
            boolean v1 = ParentalSettings.get( object.key );
            if( v1 != checkbox.isChecked() ) {
                checkbox.setChecked( v1 );
            }
        }
        else{
            checkbox.setVisibility(View.GONE);
        }
        // Inactive items are skipped by focus navigation and drawn at 0.35 alpha. Active ones are
        // set back to full opacity because views are recycled.
        view.setFocusable( object.isActive );
        view.setAlpha( object.isActive ?1.f: 0.35f );

    }

    @Override
    public void onUnbindViewHolder(ViewHolder holder) {
    }

}
