/*
 * Hosts one ProfileFragment as the main fragment of a BaseActivity with no menu, shows a back
 * control in its place, and closes itself on the return_settings action.
 */
package ag.a24h._leanback.activities;

import ag.a24h._leanback.activities.fragments.settings.ProfileFragment;
import ag.common.models.JObject;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

public class ProfilesManagerActivity extends BaseActivity
{
    public final ProfileFragment profileFragment = new ProfileFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        action("hide_main_loader", 1);
        stackManager.setMainFragment(profileFragment);
        action("show_back", 1);
        // The view changes run 100 ms after onPostCreate returns: they hide the menu, show back,
        // focus position (0,0) of the fragment and send select_settings_second.
        new Handler().postDelayed(() -> {
            MenuFragment.setVisibility(View.GONE);
            Back.setVisibility(View.VISIBLE);
            profileFragment.focusPosition(0,0);
            action("select_settings_second", 0);
        }, 100);
    }
    @Override
    protected void createMenu() {}

    @Override
    public void call(String action, long id, JObject data) {
        super.call(action, id, data);
        switch (action) {
            case "select_settings_item":
                profileFragment.showBack(3);
                break;
            case "init_menu_ok":
                // After init_menu_ok, showBack(3) is delayed 100 ms; select_settings_item applies
                // it at once.
                new Handler().postDelayed(() -> {
                    profileFragment.showBack(3);
                }, 100);
                break;
           case "return_settings": {
                finish();
                break;
            }
        }
    }

}
