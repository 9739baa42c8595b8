/*
 * Holds an image source with its type and ar fields, and builds sized request URLs by appending
 * scaled w and h query parameters to src.
 */
package ag.a24h.api.models.system;

import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

import com.google.gson.annotations.SerializedName;

public class Image extends DataObject {

    @SerializedName("src")
    public String src;

    @SerializedName("type")
    public String type;

    @SerializedName("ar")
    public String ar;

    /**
     * Both sizes pass through GlobalVar.scaleVal first. The query is started with ?, so src must
     * not already contain one, and a null src is appended as the text null.
     */
    public String getUrl(int width, int height){
        width = GlobalVar.scaleVal(width);
        height = GlobalVar.scaleVal(height);
        StringBuilder builder = new StringBuilder();
        builder.append(src)
            .append("?w=").append(width)
            .append("&h=").append(height)
        ;
        return builder.toString();
    }

    /**
     * Height-only variant of the same rule.
     */
    public String getUrl(int height){
        int dstHeight = GlobalVar.scaleVal(height);
        StringBuilder builder = new StringBuilder();
        builder.append(src)
                .append("?h=").append(dstHeight)
        ;

        return builder.toString();
    }

}
