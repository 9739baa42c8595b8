package ag.a24h.api.models.system.property;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import java.util.ArrayList;

/**
 * What happens at the end of an episode, as an index into R.array.auto_play kept in the int
 * preference "auto_playback" (0 when unset). PlaybackManagerFragment plays the next episode at
 * once for 0, leaves the player for 2 and asks for any other value. The same preference and
 * array as the older settings.AutoPlayback, with a public setter and the value list.
 */
public class AutoPlayback extends Name {
    private final static String KEY = "auto_playback";

    private AutoPlayback(int id, String name) {
        super(id, name);
    }

    private static String[] names() {
        return WinTools.getContext().getResources().getStringArray(R.array.auto_play);
    }

    /**
     * The stored index, or 0 when it lies outside the current array.
     */
    private static int current() {
        int id = GlobalVar.GlobalVars().getPrefInt(KEY, 0);
        if (id < 0 || id >= names().length)
            id = 0;
        return id;
    }

    public static void set(int id) {
        GlobalVar.GlobalVars().setPrefInt(KEY, id);
    }

    /**
     * Cycles the index and wraps after the last entry, e.g. with three entries 2 becomes 0.
     */
    public static int next_value() {
        int id = (current() + 1) % names().length;
        set(id);
        return id;
    }

    public static AutoPlayback currentObject() {
        int id = current();
        return new AutoPlayback(id, names()[id]);
    }

    /**
     * One entry per array item, ids equal to positions.
     */
    public static AutoPlayback[] getAutoPlaybackList() {
        ArrayList<AutoPlayback> list = new ArrayList<>();
        for (String name : names()) {
            list.add(new AutoPlayback(list.size(), name));
        }
        return list.toArray(new AutoPlayback[0]);
    }

    @Override
    public boolean isSelect() {
        return getId() == current();
    }
}
