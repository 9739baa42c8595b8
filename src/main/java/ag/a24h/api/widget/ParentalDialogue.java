package ag.a24h.api.widget;

import ag.a24h.api.models.system.ImageScale;
import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * The parental-control choice the server asks the user for (users/self "parental_dialog"): a
 * title, a message, an icon and the answer buttons.
 */
public class ParentalDialogue extends DataObject {

    @SerializedName("title")
    public String title;
    @SerializedName("message")
    public String message;
    @SerializedName("icon")
    public ImageScale icon;
    @SerializedName("buttons")
    public Button[] buttons;
}
