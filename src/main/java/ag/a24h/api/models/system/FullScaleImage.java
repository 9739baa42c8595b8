package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * One full-screen picture of the first-start tour (the "hotfix FTE" map of the platform
 * resources): {"image": "<url>"}. FTEDialog shows the pictures in key order and skips those
 * without an image.
 */
public class FullScaleImage extends DataObject {

    @SerializedName("image")
    public String image;

    public FullScaleImage() {
    }

    public FullScaleImage(String image) {
        this.image = image;
    }

    /**
     * The picture's url, or null when it has none (an empty string counts as none).
     */
    public String getImage() {
        if (image == null || image.isEmpty())
            return null;
        return image;
    }

    @Override
    public long getId() {
        return image == null ? 0 : image.hashCode();
    }
}
