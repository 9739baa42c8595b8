package ag.a24h.api.models.sber;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The saved card to pay with, sent together with an OrderInfo in BuyParameters.
 */
public class CardInfo implements Serializable {

    @SerializedName("card_id")
    public String cardId;

    @SerializedName("number")
    public String number;

    public CardInfo() {
    }

    public CardInfo(String cardId, String number) {
        this.cardId = cardId;
        this.number = number;
    }
}
