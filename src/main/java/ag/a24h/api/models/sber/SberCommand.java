package ag.a24h.api.models.sber;

import ag.common.models.JObject;

import com.google.gson.annotations.SerializedName;

/**
 * A command from the assistant, read from a message payload: {"command": "...", "data": ...}.
 * Known commands are "cancel", "search", "settings", "buy_success" and "buy_fail"; a payload
 * without a command is a plain SberMessage. data is whatever JSON came with the command (a
 * string, number, list or map, all serialisable), so the command can travel as an event object.
 */
public class SberCommand extends JObject {

    @SerializedName("command")
    public String command;

    @SerializedName("data")
    public Object data;

    @Override
    public String toString() {
        return "SberCommand{command=" + command + ", data=" + data + "}";
    }
}
