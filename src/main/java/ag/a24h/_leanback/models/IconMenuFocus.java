package ag.a24h._leanback.models;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Icon menu entry with a second icon for the focused state (e.g. v3_play / v3_play_focus).
 * Without a focus icon the normal one is used in both states.
 */
public class IconMenuFocus extends IconMenu {

    @SerializedName("icon_focus")
    public int iconFocus;

    public IconMenuFocus(long id, String name, int icon, int iconFocus) {
        super(id, name, icon);
        this.iconFocus = iconFocus;
    }

    public IconMenuFocus(long id, String name, int icon) {
        this(id, name, icon, 0);
    }

    public IconMenuFocus(long id, String name, DataObject content) {
        super(id, name, content);
        this.iconFocus = 0;
    }

    /**
     * Empty placeholder entry, like IconMenu().
     */
    public IconMenuFocus() {
        super();
        this.iconFocus = 0;
    }

    public void setIconFocus(int iconFocus) {
        this.iconFocus = iconFocus;
    }

    public int getIcon(boolean focus) {
        return focus && iconFocus != 0 ? iconFocus : icon;
    }
}
