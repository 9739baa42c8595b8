/*
 * Video timeout choices built from the integer array settings_video_timeout_array. Each value
 * becomes an id and a label, and the selection is kept under the timeout preference, default 3.
 */
package ag.a24h.api.models.settings;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TimeOut extends Name {
    @SerializedName("key")
    public String key;
    
    public TimeOut( int id ) {
        // A value of 0 gets the empty-format label; any other value is shown as that many hours,
        // with GlobalVar.decline choosing the word form.
        super(
                (long) id,
                (id == 0) ?
                    WinTools.getContext().getResources().getString(R.string.settings_video_timeout_format_empty) :
                    WinTools.getContext().getResources().getString(R.string.settings_video_timeout_format, GlobalVar.decline(id, "hour"))
        );
    }

    public static int next_value(){
        int id = GlobalVar.GlobalVars().getPrefInt("timeout", 3);
        // Steps the stored number and wraps it at the array length: with 5 entries, 4 becomes 0.
        id = (id + 1) % WinTools.getContext().getResources().getIntArray( R.array.settings_video_timeout_array ).length;
        setValue( id );
        return id;
    }

    @Override
    public boolean isSelect() {
        int id = GlobalVar.GlobalVars().getPrefInt("timeout", 3);
        // Compares this entry's id, the array value, with the stored number.
        return this.getId() == id;
    }

    public static TimeOut[] getTimeoutList(){
        ArrayList<TimeOut> timeouts = new ArrayList<>();
        for (int id: WinTools.getContext().getResources().getIntArray( R.array.settings_video_timeout_array ) ) {
            timeouts.add(new TimeOut(id));
        }

        return timeouts.toArray(new TimeOut[0]);
    }

    public static int current(){
        // Returns the default of 3 when GlobalVars is not available, without reading preferences.
        if (null == GlobalVar.GlobalVars())
            return 3;
        return GlobalVar.GlobalVars().getPrefInt("timeout", 3 );
    }

    public static void setValue(long id ){
        GlobalVar.GlobalVars().setPrefInt("timeout", (int) id );
    }
}
