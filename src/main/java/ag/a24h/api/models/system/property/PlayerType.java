/*
 * Shows the stored player_type preference as selectable options named from the state_value string
 * array, with ids equal to their array positions, and reports which option matches the stored
 * flag.
 */
package ag.a24h.api.models.system.property;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.common.data.ValueSelect;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PlayerType extends Name implements ValueSelect {
    public PlayerType(int id, final String name) {
        super(id, name);
    }

    private static boolean current() {
        return GlobalVar.GlobalVars().getPrefBoolean("player_type", true);
    }

    public static void set(boolean value) {
        GlobalVar.GlobalVars().setPrefBoolean("player_type", value);
    }

    public static PlayerType currentObject() {
        // The stored flag maps inversely to an index: true gives option 0 and false gives option
        // 1.
        int current = GlobalVar.GlobalVars().getPrefBoolean("player_type", false) ? 1 : 0;
        final String[] states = WinTools.getContext().getResources().getStringArray(R.array.state_value);

        return new PlayerType(current ^ 1, states[current ^ 1]);
    }

    @Override
    public boolean isSelect() {
        // The preference is read again on every call, so a set() shows up at once.
        return getId() == currentObject().getId();
    }

    public static PlayerType[] getStateList() {
        List<PlayerType> list = new ArrayList<>();
        final Context context = WinTools.getContext();

        // With no context available the list comes back empty rather than failing.
        if (context != null) {
            final String[] states = context.getResources().getStringArray(R.array.state_value);
            for (String state : states) {
                // Each id is the option's list position, matching the index that currentObject
                // produces.
                list.add(new PlayerType(list.size(), state));
            }
        }
        return list.toArray(new PlayerType[0]);
    }

    @Override
    public Name[] getList() {
        return new Name[0];
    }
}
