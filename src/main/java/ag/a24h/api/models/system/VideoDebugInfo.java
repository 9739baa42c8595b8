package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.common.data.ValueSelect;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import java.util.ArrayList;
import java.util.List;

/**
 * On/off choice for the playback statistics overlay. PlayerExo shows it while the boolean
 * preference "show_playback_info" is on (off when unset). Id 0 stands for on and id 1 for off,
 * matching the order of R.array.state_value.
 */
public class VideoDebugInfo extends Name implements ValueSelect {
    private final static String KEY = "show_playback_info";

    public VideoDebugInfo(int id, final String name) {
        super(id, name);
    }

    public static boolean current() {
        return GlobalVar.GlobalVars().getPrefBoolean(KEY, false);
    }

    public static void set(boolean value) {
        GlobalVar.GlobalVars().setPrefBoolean(KEY, value);
    }

    public static VideoDebugInfo currentObject() {
        int id = current() ? 0 : 1;
        final String[] states = WinTools.getContext().getResources().getStringArray(R.array.state_value);
        return new VideoDebugInfo(id, states[id]);
    }

    @Override
    public boolean isSelect() {
        return getId() == (current() ? 0 : 1);
    }

    public static VideoDebugInfo[] getStateList() {
        List<VideoDebugInfo> list = new ArrayList<>();
        final String[] states = WinTools.getContext().getResources().getStringArray(R.array.state_value);
        for (String state : states) {
            list.add(new VideoDebugInfo(list.size(), state));
        }
        return list.toArray(new VideoDebugInfo[0]);
    }

    @Override
    public Name[] getList() {
        return getStateList();
    }
}
