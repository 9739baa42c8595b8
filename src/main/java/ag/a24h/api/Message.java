package ag.a24h.api;

import ag.common.models.JObject;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Error or info payload: the server error body {"error":{"message":"..."},"error_code":"..."},
 * and the message shown by GlobalVar.error/info.
 */
public class Message extends JObject {

    public static class Error implements Serializable {
        @SerializedName("message")
        public String message;

        public Error() {
        }

        public Error(String message) {
            this.message = message;
        }
    }

    @SerializedName("error")
    public Error error;

    @SerializedName("error_code")
    public String error_code;

    public Message() {
    }

    public Message(String message) {
        this.error = new Error(message);
    }

    public Message(Error error) {
        this.error = error;
    }

    /**
     * The error text, or "" when there is none.
     */
    public String getMessage() {
        return error != null && error.message != null ? error.message : "";
    }

    @Override
    public String toString() {
        return getMessage() + (error_code != null ? " (" + error_code + ")" : "");
    }
}
