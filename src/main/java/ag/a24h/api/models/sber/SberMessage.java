package ag.a24h.api.models.sber;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A plain message from the assistant: {"message": "...", "type": "..."}. It is only logged.
 */
public class SberMessage implements Serializable {

    @SerializedName("message")
    public String message;

    @SerializedName("type")
    public String type;
}
