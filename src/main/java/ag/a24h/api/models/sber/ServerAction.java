package ag.a24h.api.models.sber;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A server action sent to the assistant: {"action_id": "...", "parameters": {...}}, the same
 * shape as SberWrapper.SberData. parameters is serialised with its own class (SberInvoice or
 * BuyParameters).
 */
public class ServerAction implements Serializable {

    @SerializedName("action_id")
    public String actionId;

    @SerializedName("parameters")
    public Object parameters;

    public ServerAction(String actionId, Object parameters) {
        this.actionId = actionId;
        this.parameters = parameters;
    }
}
