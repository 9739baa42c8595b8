package ag.a24h.api.models;

import ag.a24h.api.models.contents.Content;
import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A watch-history record: how far a content item was watched.
 */
public class History extends DataObject {

    @SerializedName("content")
    public Content content;

    @SerializedName("watch_percentage")
    public int watchPercentage;

    /**
     * Position reached, in seconds.
     */
    @SerializedName("seconds")
    public long seconds;

    @SerializedName("viewed_at")
    public Date viewedAt;

    @SerializedName("screenshot")
    public String screenshot;

    public History() {
    }

    @Override
    public long getId() {
        return content == null ? 0 : content.getId();
    }

    /**
     * Marks the record as just viewed.
     */
    public void update() {
        viewedAt = new Date();
    }
}
