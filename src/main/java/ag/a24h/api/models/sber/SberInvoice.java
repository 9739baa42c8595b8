package ag.a24h.api.models.sber;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Parameters of a server action that pays an invoice made by the backend: {"invoice_id": n}.
 */
public class SberInvoice implements Serializable {

    @SerializedName("invoice_id")
    public int invoiceId;

    public SberInvoice(int invoiceId) {
        this.invoiceId = invoiceId;
    }
}
