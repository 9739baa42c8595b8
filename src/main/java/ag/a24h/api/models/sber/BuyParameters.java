package ag.a24h.api.models.sber;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Parameters of a server action that buys an order with a card:
 * {"card_info": {...}, "order_info": {...}}.
 */
public class BuyParameters implements Serializable {

    @SerializedName("card_info")
    public CardInfo cardInfo;

    @SerializedName("order_info")
    public OrderInfo orderInfo;

    public BuyParameters(CardInfo cardInfo, OrderInfo orderInfo) {
        this.cardInfo = cardInfo;
        this.orderInfo = orderInfo;
    }
}
