/*
 * Settings menu entry that can be turned into a SettingsDoubleMenu. The conversion copies id, key,
 * name, description and type, and convert applies it to a whole array.
 */
package ag.a24h.api.models.interfaces;

import ag.a24h.settings2.models.SettingsTypeMenu;

import java.util.ArrayList;

public class SettingsSelectMenu extends SettingsTypeMenu {

    public static SettingsDoubleMenu[] convert(SettingsSelectMenu[] source){
        ArrayList<SettingsDoubleMenu> result = new ArrayList<>();
        // Keeps the order of the source array; a null array throws NullPointerException in the
        // loop.
        for(SettingsSelectMenu item: source ){
            result.add(item.getSettingsDoubleMenu());
        }
        return result.toArray(new SettingsDoubleMenu[0]);
    }

    public SettingsDoubleMenu getSettingsDoubleMenu(){
        return new SettingsDoubleMenu(id, key, name, description, type );
    }

    public SettingsSelectMenu(int id, String key, String name, String description){
        super(id, key, name, description);
    }

    public SettingsSelectMenu(int id, String key, String name, String description, MenuType menuType){
        super(id, key, name, description, menuType);
    }

    /**
     * A subclass of SettingsSelectMenu, so a converted entry still counts as a select menu.
     */
    public static class SettingsDoubleMenu extends SettingsSelectMenu{
        public SettingsDoubleMenu(int id, String key, String name, String description, MenuType menuType){
            super(id, key, name, description, menuType);
        }
    }
}
