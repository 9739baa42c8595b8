package ag.a24h.api.billing;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * A payment method of the account (card, phone, QR code ...), with its own sub-forms.
 */
public class PayForms extends DataObject {

    @SerializedName("id")
    public long id;
    @SerializedName("title")
    public String title;
    @SerializedName("description")
    public String description;
    @SerializedName("how_to_use")
    public String howToUse;
    @SerializedName("how_to_use_packet")
    public String howToUsePacket;
    @SerializedName("is_active")
    public boolean is_active;
    @SerializedName("type")
    public String type;
    /**
     * Kind of the form, e.g. "qrcode_png".
     */
    @SerializedName("shortname")
    public String shortname = "";
    @SerializedName("need_phone")
    public boolean needPhone;
    @SerializedName("payforms")
    public PayForms[] payforms;

    @Override
    public long getId() {
        return id;
    }

    /**
     * The form asks for a phone number.
     */
    public boolean hasPhone() {
        return needPhone || "phone".equals(type) || "mobile".equals(type);
    }
}
