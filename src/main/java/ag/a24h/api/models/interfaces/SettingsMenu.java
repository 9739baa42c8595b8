/*
 * Settings menu entry that passes id, key, name, description and an optional menu type to
 * SettingsTypeMenu; the third constructor also sets the inherited value.
 */
package ag.a24h.api.models.interfaces;

import ag.a24h.settings2.models.SettingsTypeMenu;

public class SettingsMenu extends SettingsTypeMenu {

    public SettingsMenu(int id, String key, String name, String description){
        super(id, key, name, description);
    }

    public SettingsMenu(int id, String key, String name, String description, MenuType menuType){
        super(id, key, name, description, menuType);
    }

    public SettingsMenu(int id, String key, String name, String description, MenuType menuType, String value){
        super(id, key, name, description, menuType);
        this.value = value;
    }

}
