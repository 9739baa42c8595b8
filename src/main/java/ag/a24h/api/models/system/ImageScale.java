/*
 * Chooses one of several scaled image URLs by application type and the global scale, then builds a
 * sized URL from it. getValue makes the choice, and both getUrl overloads call it. They add an
 * http: prefix when the chosen value names no scheme, then append scaled size parameters.
 */
package ag.a24h.api.models.system;

import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

public class ImageScale extends DataObject {
    private static final String TAG = "ag.a24h.api.models.system.ImageScale";

    @SerializedName("mobile_width_pt")
    public int mobileWidthPT;

    @SerializedName("mobile_height_pt")
    public int mobileHeightPT;

    @SerializedName("mobile_x2")
    public String mobileX2;

    @SerializedName("mobile_x3")
    public String mobileX3;

    @SerializedName("tv_width_pt")
    public int tvWidthPT;

    @SerializedName("tv_height_pt")
    public int tvHeightPT;

    @SerializedName("tv_x1")
    public String tvX1;

    @SerializedName("tv_x15")
    public String tvX15;

    @SerializedName("tv_x3")
    public String tvX3;

    public String getValue(){
        long currentScale = GlobalVar.getCurrentScale();
        Log.i(TAG, "ImageScale:" + currentScale);
        // Missing mobile variants are filled from the TV ones. This writes to the fields, so later
        // calls see the copied values.
        if(mobileX2 == null)
            mobileX2 = tvX15;
        if(mobileX3 == null)
            mobileX3 = tvX3;
        String value = "";
        switch (GlobalVar.getApplicationType()){
            // Later lines override earlier ones. With scale 15, tvX15 wins if present and tvX1
            // otherwise; with scale 25, tvX3 wins if present. Any other application type returns
            // an empty string.
            case "android-tv" : {
                value = tvX1 != null ? tvX1 : value;
                value = tvX15 != null && currentScale > 10 ? tvX15 : value;
                value = tvX3 != null && currentScale > 20 ? tvX3 : value;
                break;
            }
            case "android-mobile" : {
                // Mobile uses mobileX2, or mobileX3 when the scale exceeds 2 and that value is
                // present.
                value = mobileX2 != null ? mobileX2 : value;
                value = mobileX3 != null && currentScale > 2 ? mobileX3 : value;
                break;
            }
        }
        return value;
    }

    public String getUrl(int width, int height){
        String value = getValue();
        if(!value.contains("http://") && !value.contains("https://"))
            value = "http:" + value;

        width = GlobalVar.scaleVal(width);
        height = GlobalVar.scaleVal(height);
        StringBuilder builder = new StringBuilder();
        builder.append(value)
                .append("?w=").append(width)
                .append("&h=").append(height)
        ;
        return builder.toString();
    }

    /**
     * Width-only variant with the same scheme rule.
     */
    public String getUrl(int width){
        String value = getValue();
        if(!value.contains("http://") && !value.contains("https://"))
            value = "http:" + value;
        int dstWidth = GlobalVar.scaleVal(width);
        StringBuilder builder = new StringBuilder();
        builder.append(value)
                .append("?w=").append(dstWidth)
        ;

        return builder.toString();
    }
}
