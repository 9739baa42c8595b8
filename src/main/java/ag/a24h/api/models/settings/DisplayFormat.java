package ag.a24h.api.models.settings;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.util.Log;

import java.util.ArrayList;

/**
 * Picture format of the full-screen player. Ids are the modes PlayerExo.playerProperty knows:
 * 1 fit, 2 zoom (crop), 3 stretch (fill), 4 fit inside 4:3 margins. The names come from
 * R.array.display_format_names in that order. The choice is the int preference
 * "display_format", 3 when unset. A new choice is sent to the player as "update_player_property".
 */
public class DisplayFormat extends Name {
    private final static String TAG = DisplayFormat.class.getSimpleName();
    private final static String KEY = "display_format";
    private final static int DEFAULT_FORMAT = 3;

    private DisplayFormat(int id, String name) {
        super(id, name);
    }

    private static String[] names() {
        return WinTools.getContext().getResources().getStringArray(R.array.display_format_names);
    }

    /**
     * The stored id, or 3 when unset or outside 1..number of formats. An older value stored as
     * text throws ClassCastException in the prefs and also gives 3.
     */
    private static int current() {
        int id;
        try {
            id = GlobalVar.GlobalVars().getPrefInt(KEY, DEFAULT_FORMAT);
        } catch (ClassCastException e) {
            Log.i(TAG, "current: " + e.getMessage());
            id = DEFAULT_FORMAT;
        }
        if (id < 1 || id > names().length)
            id = DEFAULT_FORMAT;
        return id;
    }

    public static void setDisplayFormat(long id) {
        Log.i(TAG, "setDisplayFormat: " + id);
        GlobalVar.GlobalVars().setPrefInt(KEY, (int) id);
        GlobalVar.GlobalVars().action("update_player_property", id);
    }

    /**
     * One entry per name, with ids 1..n.
     */
    public static DisplayFormat[] getList() {
        ArrayList<DisplayFormat> list = new ArrayList<>();
        String[] names = names();
        for (int i = 0; i < names.length; i++) {
            list.add(new DisplayFormat(i + 1, names[i]));
        }
        return list.toArray(new DisplayFormat[0]);
    }

    public static DisplayFormat displayType() {
        int id = current();
        return new DisplayFormat(id, names()[id - 1]);
    }

    /**
     * Steps to the next format and wraps after the last, e.g. with four formats 4 becomes 1.
     */
    public static int next_value() {
        int id = current() % names().length + 1;
        setDisplayFormat(id);
        return id;
    }

    @Override
    public boolean isSelect() {
        return getId() == current();
    }
}
