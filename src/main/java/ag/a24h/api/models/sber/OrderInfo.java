/*
 * Payment order data written with Gson names. Currency and language have fixed defaults, and
 * purpose and service id are fixed by the constructor. Every instance gets a new random order id.
 */
package ag.a24h.api.models.sber;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.UUID;

public class OrderInfo implements Serializable {
	private static final String TAG = OrderInfo.class.getCanonicalName();


	@SerializedName("purpose")
	public String purpose;

	@SerializedName("service_id")
	public String serviceId;

	@SerializedName("currency")
	public String currency = "RUB";

	@SerializedName("language")
	public String language = "ru-RU";

	@SerializedName("order_number")
	String orderNumber;

	@SerializedName("order_id")
	public String orderId = UUID.randomUUID().toString();

	@SerializedName("description")
	public String description;

	@SerializedName("tax_system")
	public int taxSystem;

	@SerializedName("amount")
	public float amount;

	public OrderInfo(String orderNumber, String description, int taxSystem, float amount) {
		// Field initializers run before the constructor body, so orderId already holds its UUID
		// when it is logged here.
		Log.i(TAG, "orderId: " + orderId);
		this.orderNumber = orderNumber;
		this.description = description;
		this.taxSystem = taxSystem;
		this.amount = amount;
		this.purpose = "OOO Example";
		this.serviceId = "72";
	}
}
