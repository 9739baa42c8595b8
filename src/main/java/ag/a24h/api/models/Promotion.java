package ag.a24h.api.models;

import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.Image;
import ag.a24h.api.models.system.ImageScale;
import ag.common.data.DataLongObject;

import com.google.gson.annotations.SerializedName;

/**
 * A promo item of a home row: a banner, a button or a collection card that runs a destination.
 */
public class Promotion extends DataLongObject {

    @SerializedName("name")
    public String name;
    @SerializedName("short_description")
    public String shortDescription;
    @SerializedName("description")
    public String description;
    @SerializedName("destination")
    public Destination destination;
    @SerializedName("unfocused_btn_icon")
    public ImageScale unfocusedBtnIcon;
    @SerializedName("focused_btn_icon")
    public ImageScale focusedBtnIcon;
    @SerializedName("images")
    public Image[] images;
    @SerializedName("library_id")
    public int library_id;

    /**
     * Url of the image of the given type ("wide", ...); an empty type, or a type that is not
     * there, gives the first image. Empty when there are none.
     */
    public String getImage(String type) {
        if (images == null || images.length == 0) return "";
        if (type != null && !type.isEmpty())
            for (Image image : images)
                if (image != null && type.equals(image.type) && image.src != null) return image.src;
        return images[0].src == null ? "" : images[0].src;
    }
}
