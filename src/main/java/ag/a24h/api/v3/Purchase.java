/*
 * Gson model of the purchases the server lists for the user, with the loader that fetches them.
 * load requests users/self/purchases through DataSource, parses the body into a Purchase array,
 * stores it in the Billing singleton and then hands it to the caller's Loader. The nested types
 * mirror the JSON: PurchasePeriod groups PurchaseType choices, PurchaseSubscription carries the
 * dates and active flag that isPayed reads, and UserPurchase is the shape answered when a purchase
 * is made. The accessors turn missing JSON values into empty strings, false or a default Period,
 * so screens need not check for null.
 */
package ag.a24h.api.v3;

import ag.a24h.api.Message;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.models.system.Period;
import ag.common.data.DataLongObject;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A purchase (subscription product) of the provider, from GET users/self/purchases. Whether it
 * is paid comes from the server (subscription, actions); nothing here marks it paid.
 */
public class Purchase extends PayProduct {

    @SerializedName("total_price")
    public float totalPrice;
    @SerializedName("trial_amount")
    public float trialAmount;
    @SerializedName("trial_period")
    public Period trialPeriod;
    /**
     * Url of the purchase agreement, shown before subscribing.
     */
    @SerializedName("agreement")
    public String agreement;
    /**
     * What the user can do now: "can_subscribe", "can_unsubscribe", "can_enable_renew", ...
     */
    @SerializedName("actions")
    public String[] actions;
    /**
     * Null when the JSON has no subscription; getSubscription then returns null and isPayed
     * returns false.
     */
    @SerializedName("subscription")
    public PurchaseSubscription subscription;
    @SerializedName("user_purchase")
    public UserPurchase userPurchase;
    @SerializedName("purchase_periods")
    public PurchasePeriod[] purchasePeriods;

    public static class PurchaseSubscription extends DataObject {
        @SerializedName("start_at")
        public Date startAt;
        @SerializedName("end_at")
        public Date endAt;
        @SerializedName("next_pay_at")
        public Date nextPayAat;
        @SerializedName("is_active")
        public boolean isActive;
    }

    public static class PurchaseType extends DataLongObject {
        @SerializedName("amount")
        public float amount;
        @SerializedName("period_human")
        public Period periodHuman;
    }

    /**
     * One period choice and its purchase types.
     */
    public static class PurchasePeriod extends DataLongObject {
        @SerializedName("name")
        public String name;
        /**
         * get() checks for null as well as empty, so it stays correct even when the JSON sets this
         * to null.
         */
        @SerializedName("purchase_types")
        public PurchaseType[] purchasesType = new PurchaseType[0];

        public PurchaseType get() {
            // Only the first type is used, e.g. types [A, B] give A, and an empty array gives
            // null.
            return purchasesType == null || purchasesType.length == 0 ? null : purchasesType[0];
        }

        public String getName() {
            return name == null ? "" : name;
        }
    }

    /**
     * Where a bought item becomes available.
     */
    public static class Target extends DataObject {
        @SerializedName("type")
        public String type;
        @SerializedName("id")
        public String id;
    }

    /**
     * The answer of POST users/self/purchases.
     */
    public static class UserPurchase extends DataLongObject {
        @SerializedName("purchase_type")
        public PurchaseType purchaseType;
        @SerializedName("status")
        public String status;

        public interface LoaderOne extends ResponseObject.LoaderResult {
            void onLoad(UserPurchase userPurchase);
        }
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Purchase[] purchases);
    }

    public PurchaseSubscription getSubscription() {
        return subscription;
    }

    public String getTitle() {
        // name comes from PayProduct; a null name becomes "" so it can be set directly as text.
        return name == null ? "" : name;
    }

    public Period getPeriod() {
        // With no periodHuman from the server, a new Period(0, 1, 0) is built on each call.
        return periodHuman != null ? periodHuman : new Period(0, 1, 0);
    }

    /**
     * The first action, or an empty string.
     */
    public String getAction() {
        // For example, ["can_subscribe", "can_unsubscribe"] gives "can_subscribe", while null, []
        // or [null] give "".
        return actions == null || actions.length == 0 || actions[0] == null ? "" : actions[0];
    }

    /**
     * Exact, case-sensitive match on any entry; null entries are skipped, and a null argument
     * never matches.
     */
    public boolean existAction(String action) {
        if (actions != null)
            for (String a : actions)
                if (a != null && a.equals(action)) return true;
        return false;
    }

    /**
     * An active subscription reported by the server.
     */
    public boolean isPayed() {
        // An inactive or missing subscription is never paid, whatever its dates say.
        if (subscription == null || !subscription.isActive) return false;
        // A null endAt counts as open-ended, so it is paid; an endAt one second in the past gives
        // false even when isActive is true.
        return subscription.endAt == null || subscription.endAt.getTime() > System.currentTimeMillis();
    }

    /**
     * GET users/self/purchases; the list is kept by Billing.
     */
    public static void load(final Loader loader) {
        // Path segments for DataSource; the answer is delivered to the LoaderAll callback below as
        // a raw body string.
        DataSource.call(new String[]{"users", "self", "purchases"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Purchase[] list;
                try {
                    // A JSON syntax error, or a body of the wrong shape (for example an object
                    // instead of an array), is caught below and reported as code -1.
                    list = new Gson().fromJson(body, Purchase[].class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    // Returning here leaves the list already held by Billing unchanged.
                    return;
                }
                // Gson returns null for an empty body, so an empty array is stored instead and
                // callers can always iterate.
                if (list == null) list = new Purchase[0];
                // Billing is updated before the loader runs, so the loader can already read the
                // new list from Billing.
                Billing.getInstance().setPurchases(list);
                if (loader != null) loader.onLoad(list);
            }

            @Override
            public void onError(int code, Message message) {
                // Server and network errors pass to the loader with their original code.
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }
}
