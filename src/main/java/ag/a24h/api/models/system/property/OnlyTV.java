package ag.a24h.api.models.system.property;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.common.data.ValueSelect;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import java.util.ArrayList;
import java.util.List;

/**
 * The "TV only" mode: the app keeps to live channels and leaving the player opens the main
 * screen or settings instead of exiting. Kept in the boolean preference "only_tv", off when
 * unset. Id 0 stands for on and id 1 for off, matching the order of R.array.state_value.
 */
public class OnlyTV extends Name implements ValueSelect {
    private final static String KEY = "only_tv";

    public OnlyTV(int id, final String name) {
        super(id, name);
    }

    /**
     * False while the preferences are not available yet.
     */
    public static boolean isActive() {
        return GlobalVar.GlobalVars() != null && GlobalVar.GlobalVars().getPrefBoolean(KEY, false);
    }

    public static void set(boolean value) {
        GlobalVar.GlobalVars().setPrefBoolean(KEY, value);
    }

    public static OnlyTV currentObject() {
        int id = isActive() ? 0 : 1;
        final String[] states = WinTools.getContext().getResources().getStringArray(R.array.state_value);
        return new OnlyTV(id, states[id]);
    }

    @Override
    public boolean isSelect() {
        return getId() == (isActive() ? 0 : 1);
    }

    public static OnlyTV[] getStateList() {
        List<OnlyTV> list = new ArrayList<>();
        final String[] states = WinTools.getContext().getResources().getStringArray(R.array.state_value);
        for (String state : states) {
            list.add(new OnlyTV(list.size(), state));
        }
        return list.toArray(new OnlyTV[0]);
    }

    @Override
    public Name[] getList() {
        return getStateList();
    }
}
