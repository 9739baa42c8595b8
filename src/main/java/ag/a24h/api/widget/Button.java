/*
 * Gson-mapped button with an id, label, action string and set_code flag; getId returns the id for
 * DataObject.
 */
package ag.a24h.api.widget;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

public class Button extends DataObject{

    @SerializedName("id")
    public long id;
    @SerializedName("label")
    public String label;

    @SerializedName("set_code")
    public boolean setCode;

    @SerializedName("action")
    public String action;

    @Override
    public long getId() {
        return id;
    }

}
