/*
 * Auto-playback setting kept as an index under the auto_playback preference, default 0, into the
 * auto_play string array. next_value moves to the next index and currentObject pairs the index
 * with its label.
 */
package ag.a24h.api.models.settings;

import ag.a24h.R;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import com.google.gson.annotations.SerializedName;

public class AutoPlayback extends DataObject {

    @SerializedName("id")
    private final int id;
    @Override
    public long getId(){ return id; };

    @SerializedName("name")
    public final String name;

    private AutoPlayback( int id, String name ){
        this.id = id;
        this.name = name;
    }

    private static int current(){
        return GlobalVar.GlobalVars().getPrefInt( "auto_playback", 0 );
    }

    private static void set(int min_id ){
        GlobalVar.GlobalVars().setPrefInt( "auto_playback", min_id);
    }

    public static int next_value(){
        String [] auto_play = WinTools.getContext().getResources().getStringArray( R.array.auto_play );
        int min_id = current();
        // Wraps around: with 3 labels, index 2 becomes (2 + 1) % 3 = 0.
        min_id = (min_id +1) % auto_play.length;
        set(min_id);
        return min_id;
    }

    public static AutoPlayback currentObject() {
        int min_id = GlobalVar.GlobalVars().getPrefInt( "auto_playback", 0 );
        String [] auto_play = WinTools.getContext().getResources().getStringArray( R.array.auto_play );
        // A stored index outside the array, for example after the array shrinks, throws
        // ArrayIndexOutOfBoundsException.
        return new AutoPlayback(min_id, auto_play[min_id]);
    }
}
