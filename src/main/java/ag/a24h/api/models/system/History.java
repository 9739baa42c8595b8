package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * A place to resume a video from, as listed by ContinueDialog: the id names the entry and
 * seconds the position. The default entry has id 0 and stands for "play from the beginning".
 */
public class History extends DataObject {

    @SerializedName("id")
    public long id;

    @SerializedName("seconds")
    public int seconds;

    public History() {
        this(0, 0);
    }

    public History(long id, int seconds) {
        this.id = id;
        this.seconds = seconds;
    }

    @Override
    public long getId() {
        return id;
    }
}
