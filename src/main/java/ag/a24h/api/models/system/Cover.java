/*
 * Holds background artwork values read from JSON by Gson: light, dark and plain backgrounds and a
 * background colour, all as strings.
 */
package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

public class Cover extends DataObject {
    @SerializedName("light_bg")
    public String light_bg;

    @SerializedName("dark_bg")
    public String dark_bg;

    @SerializedName("bg")
    public String bg;

    @SerializedName("color_bg")
    public String color_bg;

}
