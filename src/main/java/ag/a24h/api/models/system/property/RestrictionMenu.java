/*
 * A settings menu entry with an isActive flag that is true by default; the second constructor
 * copies an existing entry and sets the flag.
 */
package ag.a24h.api.models.system.property;

import ag.a24h.settings2.models.SettingsTypeMenu;

public class RestrictionMenu extends SettingsTypeMenu {
    public boolean isActive = true;

    public RestrictionMenu(int id, final String key, final String name, final String descriptions, MenuType type) {
        super(id, key, name, descriptions, type);
    }

    public RestrictionMenu(final SettingsTypeMenu mn, boolean isActive) {
        super(mn.id, mn.key, mn.name, mn.description, mn.type);
        this.isActive = isActive;
    }

}
