/*
 * A menu entry model that adds an icon resource number, an optional DataObject payload and an
 * empty flag to the id and name held by Name. Its metrics() turns the entry's id into a MenuType
 * and then into an analytics label. The id ranges used by the enum are plain numbers and have no
 * meaning in this code beyond matching.
 */
package ag.a24h._leanback.models;

import ag.a24h.api.models.system.Name;
import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

public class IconMenu extends Name {

    @SerializedName("icon")
    public int icon;

    public String metrics(){
        // The long id is matched against MenuType ids, so an id with no matching constant falls
        // back to none, and the label becomes "none".
        return MenuType.getValue(getId()).metrics();
    }

    public enum MenuType {
        none(1),
        library(1000),
        schedule(2000),
        seasons(2020),
        actors(2030),
        trailer(2040),
        same(2050),
        fav(2060),
        pay(2070),

        season(5010),
        episode(5020),

        info(5030);

        private final int id;

        MenuType(int id) {
            this.id = id;
        }

        public int index() {
            return id;
        }

        public boolean Compare(int i) {
            return id == i;
        }

        /**
         * Linear scan in declaration order, with the long narrowed to int before comparing. For
         * example, getValue(2050) returns same, whose metrics() is "similar". Any unmatched value
         * returns none instead of null, so callers never get null.
         */
        public static MenuType getValue(long i) {
            for (MenuType wt : MenuType.values()) {
                if (wt.Compare((int) i)) {
                    return wt;
                }
            }
            return MenuType.none;
        }

        /**
         * library and schedule both report "play". Constants without a case, such as trailer or
         * pay, fall through to their enum name, for example "trailer".
         */
        public String metrics() {
            switch (this){
                case schedule:
                case library:
                    return "play";
                case same:
                    return "similar";
                case fav:
                    return "favorite";
                case seasons:
                    return "seasons";
            }
            return name();
        }

    }

    public boolean empty = false;
    public void setIcon(int icon) {
        this.icon = icon;
    }


    @SerializedName("content")
    public DataObject content;


    public IconMenu(long id, String name, int i) {
        super(id, name);
        this.icon = i;
    }
    public IconMenu(long id, String name, DataObject content) {
        super(id, name);
        this.icon = 0;
        this.content = content;
    }

    /**
     * The placeholder constructor is the only one that sets empty to true, and it uses id 0 and a
     * null name. The other two constructors leave empty false.
     */
    public IconMenu() {
        super(0,null);
        this.icon = 0;
        this.empty = true;
    }

}
