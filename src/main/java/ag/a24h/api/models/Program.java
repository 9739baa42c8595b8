package ag.a24h.api.models;

import ag.a24h.api.models.system.Image;
import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A programme of the older EPG (Schedule.program).
 */
public class Program extends DataObject {

    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("description")
    public String description;
    @SerializedName("age")
    public int age;
    @SerializedName("images")
    public Image[] images;

    @Override
    public long getId() {
        return id;
    }

    /**
     * Images with the aspect ratio (e.g. "4:3"); all of them when none match.
     */
    public Image[] getImages(String ar) {
        if (images == null) return new Image[0];
        List<Image> list = new ArrayList<>();
        for (Image image : images)
            if (image != null && ar != null && ar.equals(image.ar)) list.add(image);
        return list.isEmpty() ? images : list.toArray(new Image[0]);
    }

    /**
     * Url of the first image with the aspect ratio, or of the first image.
     */
    public String getImageAr(String ar) {
        Image[] list = getImages(ar);
        return list.length == 0 || list[0].src == null ? "" : list[0].src;
    }
}
