package ag.a24h.settings2.models;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * One row of a settings menu. The id is the row's number (101, 503, ...), which the settings
 * pages switch on; key is the preference or metrics name of the row. type decides how the row is
 * drawn (arrow, switch, alert colour) and value, when set, is shown instead of the computed one.
 */
public class SettingsTypeMenu extends DataObject {

    /**
     * Kind of row. SELECT opens a list of values, CHECKBOX is an on/off switch, CLICK runs an
     * action, MORE opens a sub page, ATTENTION is an action drawn in the alert colour and TITLE is
     * a caption that cannot be chosen.
     */
    public enum MenuType {
        SELECT,
        CHECKBOX,
        CLICK,
        MORE,
        ATTENTION,
        TITLE
    }

    @SerializedName("id")
    public final int id;

    @SerializedName("key")
    public final String key;

    @SerializedName("name")
    public final String name;

    @SerializedName("description")
    public String description;

    @SerializedName("type")
    public MenuType type;

    @SerializedName("value")
    public String value;

    /**
     * Without a type the row is a plain MORE entry, as in the main settings menu.
     */
    public SettingsTypeMenu(int id, String key, String name, String description) {
        this(id, key, name, description, MenuType.MORE);
    }

    public SettingsTypeMenu(int id, String key, String name, String description, MenuType type) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public SettingsTypeMenu(int id, String key, String name, String description, MenuType type, String value) {
        this(id, key, name, description, type);
        this.value = value;
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * Lists and adapters show the row's name.
     */
    @Override
    public String toString() {
        return name;
    }
}
