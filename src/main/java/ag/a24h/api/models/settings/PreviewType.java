package ag.a24h.api.models.settings;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.common.data.ValueSelect;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import java.util.ArrayList;
import java.util.List;

/**
 * On/off choice for the video preview, kept in the boolean preference "show_preview" (the
 * application sets it to true on first start). Like PlayerType, id 0 stands for on and id 1 for
 * off, matching the order of R.array.state_value.
 */
public class PreviewType extends Name implements ValueSelect {
    private final static String KEY = "show_preview";

    public PreviewType(int id, final String name) {
        super(id, name);
    }

    public static boolean current() {
        return GlobalVar.GlobalVars().getPrefBoolean(KEY, true);
    }

    public static void set(boolean value) {
        GlobalVar.GlobalVars().setPrefBoolean(KEY, value);
    }

    public static PreviewType currentObject() {
        int id = current() ? 0 : 1;
        final String[] states = WinTools.getContext().getResources().getStringArray(R.array.state_value);
        return new PreviewType(id, states[id]);
    }

    @Override
    public boolean isSelect() {
        return getId() == (current() ? 0 : 1);
    }

    public static PreviewType[] getStateList() {
        List<PreviewType> list = new ArrayList<>();
        final String[] states = WinTools.getContext().getResources().getStringArray(R.array.state_value);
        for (String state : states) {
            list.add(new PreviewType(list.size(), state));
        }
        return list.toArray(new PreviewType[0]);
    }

    @Override
    public Name[] getList() {
        return getStateList();
    }
}
