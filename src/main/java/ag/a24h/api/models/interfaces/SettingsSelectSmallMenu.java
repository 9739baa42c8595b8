package ag.a24h.api.models.interfaces;

/**
 * A compact select row (the "add profile" entry in the profile list). It behaves like
 * SettingsSelectMenu; the type only picks SettingsSelectSmallPresenter.
 */
public class SettingsSelectSmallMenu extends SettingsSelectMenu {

    public SettingsSelectSmallMenu(int id, String key, String name, String description) {
        super(id, key, name, description);
    }

    public SettingsSelectSmallMenu(int id, String key, String name, String description, MenuType menuType) {
        super(id, key, name, description, menuType);
    }
}
