package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.a24h.api.Profiles;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.tools.WinTools;

import java.util.ArrayList;

/**
 * An action on one profile in the profile editor. The key tells ProfileEditFragment what to do:
 * "rename", "avatar", "adult" (the children's-profile switch, on for every role but "adult")
 * and "delete" (drawn in the alert colour).
 */
public class ProfileAction extends SettingsTypeMenu {

    private final Profiles profile;

    public ProfileAction(int id, String key, String name, MenuType type, Profiles profile) {
        super(id, key, name, "", type);
        this.profile = profile;
    }

    public Profiles getProfile() {
        return profile;
    }

    /**
     * The actions in display order. The children's-profile switch needs the profile's role, so it
     * is left out when the profile has no role data.
     */
    public static ProfileAction[] getProfileAction(Profiles profile) {
        ArrayList<ProfileAction> list = new ArrayList<>();
        list.add(new ProfileAction(list.size() + 1, "rename",
                WinTools.getString(R.string.profile_action_rename), MenuType.SELECT, profile));
        list.add(new ProfileAction(list.size() + 1, "avatar",
                WinTools.getString(R.string.profile_action_avatar), MenuType.SELECT, profile));
        if (profile != null && profile.profile != null) {
            list.add(new ProfileAction(list.size() + 1, "adult",
                    WinTools.getString(R.string.profile_action_child), MenuType.CHECKBOX, profile));
        }
        list.add(new ProfileAction(list.size() + 1, "delete",
                WinTools.getString(R.string.profile_action_delete), MenuType.ATTENTION, profile));
        return list.toArray(new ProfileAction[0]);
    }
}
