package ag.a24h.api.models.contents;

import ag.common.data.DataLongObject;

import com.google.gson.annotations.SerializedName;

/**
 * A catch-up (archive) source of a content item: the channel and the time it was on air.
 */
public class CatchUp extends DataLongObject {

    @SerializedName("channel_id")
    public long channel_id;

    /**
     * Start of the broadcast, in seconds.
     */
    @SerializedName("start_at")
    public long start_at;

    @SerializedName("content")
    public Content content;
}
