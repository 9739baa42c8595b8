/*
 * Settings menu entry built like SettingsMenu, with an explicit menu type and no value.
 */
package ag.a24h.api.models.interfaces;

public class SettingsSelectSingleLineMenu extends SettingsMenu {
    public SettingsSelectSingleLineMenu(int id, String key, String name, String description, MenuType menuType){
        super(id, key, name, description, menuType);
    }
}
