package ag.a24h.api.models.contents;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Cover images of a content item: urls by aspect ratio plus a background.
 */
public class ContentCover extends DataObject {

    @SerializedName("16x9")
    public String cover16x9;

    @SerializedName("2x3")
    public String cover2x3;

    @SerializedName("bg")
    public String bg;

    @SerializedName("logo")
    public String logo;

    /**
     * The url for a key: "16x9"/"wide"/"horizontal", "2x3"/"poster"/"cover"/"vertical",
     * "bg"/"background", "logo". Unknown keys give the first url present.
     */
    public String get(String key) {
        if (key == null) key = "";
        switch (key) {
            case "16x9":
            case "16:9":
            case "wide":
            case "horizontal":
                return cover16x9;
            case "2x3":
            case "2:3":
            case "poster":
            case "cover":
            case "vertical":
                return cover2x3;
            case "bg":
            case "background":
                return bg;
            case "logo":
                return logo;
        }
        if (cover2x3 != null) return cover2x3;
        if (cover16x9 != null) return cover16x9;
        return bg;
    }
}
