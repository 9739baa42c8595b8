/*
 * Shows the stored auto_start preference as selectable options named from the state_value string
 * array, with ids equal to their array positions, and reports which option matches the stored
 * flag.
 */
package ag.a24h.api.models.system.property;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.common.data.ValueSelect;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import java.util.ArrayList;
import java.util.List;

public class AutoStart extends Name implements ValueSelect {
    public AutoStart(int id, final String name) {
        super(id, name);
    }

    private static boolean current() {
        return GlobalVar.GlobalVars().getPrefBoolean("auto_start", true);
    }

    public static void set(boolean value) {
        GlobalVar.GlobalVars().setPrefBoolean("auto_start", value);
    }

    public static AutoStart currentObject() {
        // The stored flag maps inversely to an index: true gives option 0 and false gives option
        // 1.
        int current = GlobalVar.GlobalVars().getPrefBoolean("auto_start", false) ? 1 : 0;
        final String[] states = WinTools.getContext().getResources().getStringArray(R.array.state_value);

        return new AutoStart(current ^ 1, states[current ^ 1]);
    }

    @Override
    public boolean isSelect() {
        // The preference is read again on every call, so a set() shows up at once.
        return getId() == currentObject().getId();
    }

    public static AutoStart[] getStateList() {
        List<AutoStart> list = new ArrayList<>();
        final String[] states = WinTools.getContext().getResources().getStringArray(R.array.state_value);
        for (String state : states) {
            // Each id is the option's list position, matching the index that currentObject
            // produces.
            list.add(new AutoStart(list.size(), state));
        }
        return list.toArray(new AutoStart[0]);
    }

    @Override
    public Name[] getList() {
        return new Name[0];
    }
}
