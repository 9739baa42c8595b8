/*
 * Wraps a Profiles entry as a selectable option and keeps the selected profile id and the option
 * list in static fields shared by all instances. set() records the chosen id, sends a select
 * metric and writes the autologin and autosave preferences. Ids "-1" and "-2" pick login modes,
 * while any other id is a real profile, which is also saved onto the device. isSelect compares
 * each option with the stored id.
 */
package ag.a24h.api.models.system.property;

import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.system.Name;
import ag.common.data.ValueSelect;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

public class ProfileSelect extends Profiles implements ValueSelect {
    /**
     * Selected id as given by getId(); it stays 0 until set or setCurrent runs.
     */
    protected static long current = 0;
    protected static ProfileSelect[] profileSelectsList = null;

    public ProfileSelect() {
    }

    public ProfileSelect(Profiles obj) {
        id = obj.id;
        icon = obj.icon;
        name = obj.name;
        // The profile object is shared with the source entry, not copied.
        profile = obj.profile;
    }

    private static boolean current() {
        return GlobalVar.GlobalVars().getPrefBoolean("auto_start", true);
    }

    public static void set(Profiles obj) {
        switch (obj.id) {
            case "-1": // пользователь всегда авторизовывается
                current = obj.getId();
                Metrics.event("select", -1L);
                // Both flags are turned off for this mode.
                GlobalVar.GlobalVars().setPrefBoolean("autologin", false);
                GlobalVar.GlobalVars().setPrefBoolean("autosave", false);
                break;

            case "-2": // пользователь авторизовался и дальше не авторизовывается, пока сам явно не разлогинится
                current = obj.getId();
                Metrics.event("select", -2L);
                GlobalVar.GlobalVars().setPrefBoolean("autologin", true);
                GlobalVar.GlobalVars().setPrefBoolean("autosave", true);
                break;

            default: // Все остальное
                current = obj.getId();
                // A real profile needs a non-null profile, since its id is sent with the metric.
                Metrics.event("select", obj.profile.id.intValue());
                GlobalVar.GlobalVars().setPrefBoolean("autosave", false);
                GlobalVar.GlobalVars().setPrefBoolean("autologin", true);

                // записываем профиль в устройство
                if (Device.device != null) {
                    Device.device.setProfile(obj.id);
                    Device.device.update(true, new Device.loadDevice() {
                        @Override
                        public void onError(int code, Message error) {
                            // Device update errors go to the global error handler with code 2; a
                            // successful load does nothing.
                            GlobalVar.GlobalVars().error(error, 2L);
                        }

                        @Override
                        public void onLoad(Device device) {
                        }
                    });
                }

                break;
        }
    }

    public static long currentObject() {
        return current;
    }

    public static void setCurrent(long current) {
        ProfileSelect.current = current;
    }

    public boolean isSelect() {
        // Matches on either the string id or the numeric getId(), so an option is selected if
        // either form equals the stored value.
        if (id.equals(String.valueOf(current))) return true;
        return getId() == current;
    }

    public static ProfileSelect[] getProfilesList() {
        return profileSelectsList;
    }

    public static void setProfileSelectsList(ProfileSelect[] list) {
        // Stores the given array reference as it is.
        profileSelectsList = list;
    }

    @Override
    public Name[] getList() {
        return new Name[0];
    }

}
