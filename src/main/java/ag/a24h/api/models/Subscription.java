package ag.a24h.api.models;

import ag.a24h.api.billing.Packet;
import ag.common.data.DataLongObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * A subscription of the user to a packet (users/self/subscriptions).
 */
public class Subscription extends DataLongObject {

    @SerializedName("packet")
    public Packet packet;
    /**
     * End date as the server sends it (TimeFunc.parse reads it).
     */
    @SerializedName("end_at")
    public String endAt;
    @SerializedName("description")
    public String description;
    /**
     * Renews automatically.
     */
    @SerializedName("renew")
    public boolean renew;
    @SerializedName("is_paused")
    public boolean isPaused;

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Subscription[] subscriptions);
    }
}
