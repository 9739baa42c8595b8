/*
 * Builds the parental-control settings screen from two recycler lists: a main menu chosen by auth
 * type, and a sub-list of extra restriction checkboxes. Both lists are rendered by
 * RestrictionsFragment.ListAdapter. User actions come back as events through onEvent. Clicks
 * advance the age-time value, open the password change, or schedule a device settings save; checks
 * log metrics and show or hide the restriction block; focus changes update the description pane.
 * Changing the password chains two numeric dialogs: the old code is checked against the loaded
 * user before the new one is sent, and the new value is carried between callbacks in a field.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.interfaces.SettingsMenu;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.system.property.RestrictionMenu;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

/**
 * Управление родительским контролем: основное меню и меню дополнительных ограничений.
 */
public class ParentControlFragment extends Base24hFragment {

    /**
     * Main menu list, filled from baseMenu; its adapter's showValue is also used to refresh
     * sub-list rows on update_view.
     */
    private RecyclerView list;
    /**
     * Sub-list holding the extra restriction checkboxes from advancedMenu.
     */
    private RecyclerView subList;
    /**
     * Shows the HTML description of the focused item when a select_menu event arrives.
     */
    private TextView description;
    /**
     * Items behind subList; update_view loops over its length, so onCreateView must have set it
     * before that event arrives.
     */
    private SettingsTypeMenu[] subSettingsMenu;

    /**
     * Block holding the extra restrictions; it is visible only while the parent-control switch (id
     * 511) is on.
     */
    private View restrictionType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_parent_control, container, false);

        init();

        SettingsTypeMenu[] settingsMenu = baseMenu();

        list = mMainView.findViewById(R.id.mainList);

        // Each RecyclerView needs its own LayoutManager, because one manager cannot be attached to
        // two lists, hence the second instance below.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(layoutManager);

        subList = mMainView.findViewById(R.id.subList);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(mMainView.getContext());
        subList.setLayoutManager(layoutManager2);

        description = mMainView.findViewById(R.id.description);

        list.setAdapter(new RestrictionsFragment.ListAdapter(settingsMenu));

        restrictionType = mMainView.findViewById(R.id.restriction_type);

        // Starting visibility comes from the stored preference with the same key as menu item 511,
        // defaulting to false, so the block stays hidden until parental control has been turned
        // on; check_menu later toggles it live.
        restrictionType.setVisibility(GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls", false) ? View.VISIBLE : View.GONE);

        if (getActivity() != null) {
            // Sets the host activity's result to update_view, so the screen that opened it gets
            // that index back when this one closes.
            getActivity().setResult(ActivityResult.update_view.index());

            // The sub-list is filled only when an activity is attached; otherwise subSettingsMenu
            // stays null.
            subSettingsMenu = advancedMenu();
            subList.setAdapter(new RestrictionsFragment.ListAdapter(subSettingsMenu));

        }

        return mMainView;
    }

    /**
     * Меню со всеми пунктами.
     * @return список пунктов
     */
    public static SettingsTypeMenu[] parentControlMenu() {

        // Each entry pairs an id and key with a localized title and description, and the menu type
        // decides how the adapter shows it: checkboxes for the restrictions, SELECT for age time
        // and password.
        SettingsTypeMenu[] settingsMenu = new SettingsTypeMenu[]{
                new RestrictionMenu(523, "profileAccess", WinTools.getString(R.string.settings_restrictions_profileAccess), WinTools.getString(R.string.settings_restrictions_settingsAccess_description), SettingsTypeMenu.MenuType.CHECKBOX),
                new RestrictionMenu(526, "ageAccessProgram", WinTools.getString(R.string.settings_restrictions_ageAccess_program), WinTools.getString(R.string.settings_restrictions_ageAccess_program_description), SettingsTypeMenu.MenuType.CHECKBOX),
                new RestrictionMenu(524, "ageAccessCinema", WinTools.getString(R.string.settings_restrictions_ageAccess_cinema), WinTools.getString(R.string.settings_restrictions_ageAccess_cinema_description), SettingsTypeMenu.MenuType.CHECKBOX),
                new RestrictionMenu(522, "ageAccess", WinTools.getString(R.string.settings_restrictions_ageAccess), WinTools.getString(R.string.settings_restrictions_ageAccess_description), SettingsTypeMenu.MenuType.CHECKBOX),
                new RestrictionMenu(525, "payAccess", WinTools.getString(R.string.settings_restrictions_payAccess), WinTools.getString(R.string.settings_restrictions_payAccess_description), SettingsTypeMenu.MenuType.CHECKBOX),
                new SettingsMenu(530, "ageTime", WinTools.getString(R.string.settings_restrictions_ageTime), WinTools.getString(R.string.settings_restrictions_ageTime_description), SettingsTypeMenu.MenuType.SELECT),
                new SettingsMenu(513, "changePassword", WinTools.getString(R.string.settings_restrictions_change_password), WinTools.getString(R.string.settings_restrictions_change_password_description), SettingsTypeMenu.MenuType.SELECT),
        };

        return settingsMenu;
    }


    public static SettingsTypeMenu[] baseMenu() {
        // Phone-authenticated users get an extra restore_password entry of type ATTENTION in
        // second place; every other auth type gets the same list without it.
        if (Auth.getAuthType() == Auth.AuthType.phone){
            return new SettingsTypeMenu[]{
                    new SettingsTypeMenu(511, "settings_restrictions_parent_controls", WinTools.getString(R.string.settings_restrictions_parent_controls), WinTools.getString(R.string.settings_restrictions_age_access_description), SettingsTypeMenu.MenuType.CHECKBOX),
                    new SettingsMenu(505, "restore_password", WinTools.CurrentActivity().getString(R.string.settings_restrictions_restore_password), WinTools.CurrentActivity().getString(R.string.settings_restrictions_restore_password_description), SettingsTypeMenu.MenuType.ATTENTION),
                    new SettingsTypeMenu(513, "changePassword", WinTools.getString(R.string.settings_restrictions_change_password), WinTools.getString(R.string.settings_restrictions_change_password_description), SettingsTypeMenu.MenuType.CLICK),
                    new RestrictionMenu(530, "ageTime", WinTools.getString(R.string.settings_restrictions_ageTime), WinTools.getString(R.string.settings_restrictions_ageTime_description), SettingsTypeMenu.MenuType.SELECT),
                    new SettingsMenu(514, "settings_restrictions_items", WinTools.getString(R.string.settings_main_restrictions), WinTools.getString(R.string.settings_main_restrictions), SettingsTypeMenu.MenuType.MORE),
            };
        } else {
            return new SettingsTypeMenu[]{
                    new SettingsTypeMenu(511, "settings_restrictions_parent_controls", WinTools.getString(R.string.settings_restrictions_parent_controls), WinTools.getString(R.string.settings_restrictions_age_access_description), SettingsTypeMenu.MenuType.CHECKBOX),
                    new SettingsTypeMenu(513, "changePassword", WinTools.getString(R.string.settings_restrictions_change_password), WinTools.getString(R.string.settings_restrictions_change_password_description), SettingsTypeMenu.MenuType.CLICK),
                    new RestrictionMenu(530, "ageTime", WinTools.getString(R.string.settings_restrictions_ageTime), WinTools.getString(R.string.settings_restrictions_ageTime_description), SettingsTypeMenu.MenuType.SELECT),
                    new SettingsMenu(514, "settings_restrictions_items", WinTools.getString(R.string.settings_main_restrictions), WinTools.getString(R.string.settings_main_restrictions), SettingsTypeMenu.MenuType.MORE),
            };
        }
    }

    public static RestrictionMenu[] advancedMenu() {
        // Checkbox restrictions for the sub-list; onCreateView stores this array in
        // subSettingsMenu and hands the same array to the sub adapter.
        return new RestrictionMenu[]{
                new RestrictionMenu(523, "profileAccess", WinTools.getString(R.string.settings_restrictions_profileAccess), WinTools.getString(R.string.settings_restrictions_settingsAccess_description), SettingsTypeMenu.MenuType.CHECKBOX),
                new RestrictionMenu(521, "settingsAccess", WinTools.getString(R.string.settings_restrictions_settingsAccess), WinTools.getString(R.string.settings_restrictions_settingsAccess_description), SettingsTypeMenu.MenuType.CHECKBOX),
                new RestrictionMenu(524, "ageAccessCinema", WinTools.getString(R.string.settings_restrictions_ageAccess_cinema), WinTools.getString(R.string.settings_restrictions_ageAccess_description), SettingsTypeMenu.MenuType.CHECKBOX),
                new RestrictionMenu(522, "ageAccess", WinTools.getString(R.string.settings_restrictions_ageAccess), WinTools.getString(R.string.settings_restrictions_ageAccess_description), SettingsTypeMenu.MenuType.CHECKBOX),
        };
    }

    /**
     * Holds the code typed in the second dialog until that dialog's onHide sends it, so it is
     * state shared between the two callbacks.
     */
    private String new_password;

    @Override
    protected void onEvent(String key, long value, Intent data) {
        super.onEvent(key, value, data);
        switch (key) {
            case "click_menu":
                // The menu item travels in the event intent as a Serializable extra under obj.
                SettingsTypeMenu menu = (SettingsTypeMenu) data.getSerializableExtra("obj");
                if (menu != null) {
                    // On mobile layouts the click is forwarded as select_value with the item's id,
                    // and the id handling below is skipped; the delayed save still runs.
                    if (getContext().getResources().getBoolean(R.bool.is_mobile)) {
                        action("select_value", menu.getId(), menu);
                    } else {
                    switch ((int) menu.getId()){
                        case 530:
                            // Id 530 advances the stored age-time value, refreshes the rows
                            // through update_view and logs the new value under the item key.
                            int ageTime = (int) AgeTime.next_value();
                            action("update_view", 0);
                            Metrics.event(menu.key, ageTime);
                            break;
                    }

                    // Id 513 opens the password dialogs after a 10 ms post, then breaks out of the
                    // outer switch, so no settings save is scheduled for that item.
                    if (menu.getId() == 513) {
                        new Handler().postDelayed(this::change_password, 10);
                        break;
                    }
                }}

                // Every other click ends with a device settings save posted 100 ms later, which is
                // skipped while Device.device is null.
                new Handler().postDelayed(() -> {
                    if (Device.device != null)
                        Device.device.updateSettingsSave(null);
                },100);

                break;

            case "update_view":
                // Only rows that are laid out get refreshed: findViewHolderForAdapterPosition
                // returns null for positions without a bound view, and those are skipped. Each
                // sub-list holder found is passed to the main list adapter's showValue.
                for (int i = 0; i< subSettingsMenu.length; i++) {
                    RestrictionsFragment.ListAdapter.ItemHolder holder = (RestrictionsFragment.ListAdapter.ItemHolder) subList.findViewHolderForAdapterPosition(i);
                    if (list != null && list.getAdapter() != null && holder != null) {
                        ((RestrictionsFragment.ListAdapter) list.getAdapter()).showValue(holder);
                    }
                }
                break;

            case "check_menu":
                DataObject obj = (DataObject) data.getSerializableExtra("obj");
                if (obj instanceof SettingsTypeMenu) {
                    // The checked state arrives as value and is logged under the item key.
                    Metrics.event(((SettingsTypeMenu) obj).key, value);
                    if (obj.getId() == 511){
                        // Toggling id 511 shows the restriction block for value 1 and hides it for
                        // any other value.
                        restrictionType.setVisibility(value == 1 ? View.VISIBLE : View.GONE);
                    }
                }
                break;

            case "select_menu":
                DataObject item = (DataObject) data.getSerializableExtra("obj");
                // Every focus change is counted by item id before the description is updated.
                Metrics.event("focus_menu",item.getId());

                if (item instanceof SettingsTypeMenu) {

                    // Descriptions may contain HTML markup, so they are parsed with Html.fromHtml
                    // before being shown.
                    Spanned desc = Html.fromHtml(((SettingsTypeMenu) item).description);
                    description.setText(desc);
                }
                break;

        }
    }

    /**
     * Запрос текущего пароля, затем ввод нового.
     */
    private void change_password() {
        // The dialog runs on the host activity, and the cast requires that host to be an
        // EventsActivity.
        NumbersDialog.run((EventsActivity) getActivity(), getString(R.string.old_password_enter_title_dialog), new NumbersDialog.Result() {

            @Override
            public boolean onSubmit(String val) {
                // Without a loaded user, every entry is rejected.
                if (Users.user == null) return false;
                // The typed string must equal the user's parental_code exactly; on a mismatch an
                // error is passed to the global handler with 4L, a toast is shown if the fragment
                // is attached, and false is returned.
                boolean isPassword = val.equals (Users.user.parental_code);
                if (!isPassword){
                    GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4L);
                    if (getActivity() != null){
                        Toasty.info(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                    }
                }
                return isPassword;
            }

            @Override
            public void onHide() {
                // The new-password dialog is posted 10 ms later rather than opened from inside
                // this callback.
                new Handler().postDelayed( () -> new_password(),10);

            }

        });
    }

    /**
     * Second step: collects the new code and passes it to Users.user.parentalCode.
     */
    private void new_password() {
        NumbersDialog.run((EventsActivity) getActivity(), getString(R.string.new_password_enter_title_dialog), new NumbersDialog.Result() {

            @Override
            public boolean onSubmit(String val) {
                // The code is only stored here; the request goes out in onHide.
                new_password = val;
                return true;
            }

            @Override
            public void onHide() {
                // Sends whatever new_password holds, so it relies on onSubmit having run first.
                // Success shows a toast if the fragment is still attached; failure is passed to
                // the global error handler with 2L.
                Users.user.parentalCode(new_password, new Users.UserLoad() {
                    @Override
                    public void onLoad(Users user) {
                        if (getActivity() != null){
                            Toasty.info(getActivity(), getString(R.string.settings_password_changed), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(int i, Message error) {
                        GlobalVar.GlobalVars().error(error, 2L);
                    }
                });
            }

        });
    }

}
