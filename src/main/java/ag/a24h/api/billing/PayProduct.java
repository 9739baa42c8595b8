package ag.a24h.api.billing;

import ag.a24h.api.models.system.ImageScale;
import ag.a24h.api.models.system.Period;
import ag.common.data.DataLongObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * Something the user can buy: a packet (Packet) or a purchase (v3 Purchase), as shown on the pay
 * cards.
 */
public class PayProduct extends DataLongObject {

    @SerializedName("name")
    public String name;
    @SerializedName("short_description")
    public String shortDescription;
    @SerializedName("description")
    public String description;
    @SerializedName("price")
    public float price;
    @SerializedName("period_human")
    public Period periodHuman;
    /**
     * A base tariff (not an add-on).
     */
    @SerializedName("base")
    public boolean base;
    @SerializedName("design")
    public Design design;

    /**
     * Position of the card in its list.
     */
    public transient int index = 0;

    public static class Design extends ag.common.data.DataObject {
        @SerializedName("background_tv")
        public String backgroundTV;
        @SerializedName("small_background_tv")
        public String smallBackgroundTV;
        @SerializedName("logo")
        public ImageScale logo;
        @SerializedName("mini_logo")
        public ImageScale miniLogo;
        @SerializedName("corner_badge")
        public ImageScale cornerBadge;
        @SerializedName("special_features")
        public ImageScale specialFeatures;

        /**
         * Url of the mini logo at the width, or an empty string.
         */
        public String miniLogo(int width) {
            if (miniLogo == null) return "";
            String url = miniLogo.getUrl(width);
            return url == null ? "" : url;
        }

        /**
         * Url of the logo at the size, or an empty string.
         */
        public String logo(int width, int height) {
            if (logo == null) return "";
            String url = logo.getUrl(width, height);
            return url == null ? "" : url;
        }
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(PayProduct[] products);

        void onLoad(QuickPackets[] quickPackets);
    }

    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}
