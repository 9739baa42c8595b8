/*
 * Fetches a purchase offer for one purchase type from the billing server and then drives payment
 * against it: call loads the offer, pay creates a user purchase, and transaction or
 * transactionSbol open a payment transaction whose status Transaction.info reads back. Every
 * request goes through DataSource with a LoaderAll callback that parses the JSON reply with Gson
 * and hands the object to the caller's loader. A parse failure reaches the caller as onError with
 * code -1 and the exception message. A server error is passed on unchanged. The nested classes are
 * the Gson shapes of the offer, its purchases, pay systems and transactions.
 */
package ag.a24h.api.billing;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Period;
import ag.a24h.api.v3.Purchase.UserPurchase;
import ag.common.data.DataLongObject;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;

public class PurchaseOffer extends DataObject {
    private static final String TAG = PurchaseOffer.class.getSimpleName();
    @SerializedName("offer_id")
    public int id;
    @Override
    public long getId() {
        return id;
    }
    @SerializedName("purchases")
    public Purchase[] purchases;
    @SerializedName("paysystems")
    public PaySystems[] paySystems;
    @SerializedName("offer_status")
    public String offerStatus;

    /**
     * Linear scan of purchases comparing each getStringId with the requested type; the first match
     * wins, and null means no match. Gson leaves purchases null when the reply lacks it, and the
     * for-each then throws NullPointerException.
     */
    public Purchase getPurchases(String purchaseTypeId) {

        for (Purchase purchase: purchases) {
            if( purchase.getStringId().equals(purchaseTypeId) ) {
                return purchase;
            }
        }
        return null;
    }
    /**
     * Returns the first pay system whose payFormShortName equals the argument, or null. The
     * argument is the receiver of equals, so a null argument throws, while entries with a null
     * short name simply never match.
     */
    public PaySystems paySystemExist(String pay_form_shortname) {
        for ( PaySystems paySystems : this.paySystems) {
            if( pay_form_shortname.equals(paySystems.payFormShortName) ) {
                return paySystems;
            }
        }
        return null;
    }

    /**
     * Static entry point: an offer can be requested before any PurchaseOffer instance exists, and
     * the parsed instance then serves pay and transaction.
     */
    public static void call(final String purchaseTypeId, final LoaderOne loader) {

        final HashMap<String, String> data = new HashMap<>();

        data.put("purchase_type_id", purchaseTypeId);
        // Offer and pay system versions come from string resources, so the server sees which
        // response format this build expects.
        data.put("offer_version",  WinTools.getString(R.string.offer_version));
        data.put("paysystem_version",  WinTools.getString(R.string.paysystem_version));

        Log.i(TAG, "purchases_offer purchase_type_id: " + purchaseTypeId);
        DataSource.post( new String[]{"users", "self", "purchases_offer"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String r) {
                Log.i(TAG, "purchases_offer: " + r);
                try {
                    Gson gson = new Gson();

                    // JsonSyntaxException covers malformed JSON and IllegalStateException covers
                    // JSON of the wrong shape; both are turned into onError(-1, …) below.
                    PurchaseOffer purchaseOffer = gson.fromJson( r, PurchaseOffer.class);

                    loader.onLoad(purchaseOffer);

                } catch (JsonSyntaxException | IllegalStateException e) {
                    e.printStackTrace();
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error( e.getMessage() )));
                }
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "purchases_offer: error" + ( message == null ? "null" : message.getMessage()));
                loader.onError( code, message);
            }
        }, data, true );
    }

    /**
     * Creates the purchase itself. account_id is sent only when a user with an account is known;
     * otherwise the server gets just the purchase type.
     */
    public void pay(final String purchaseTypeId, final UserPurchase.LoaderOne loader) {

        HashMap<String, String> data = new HashMap<>();

        data.put("purchase_type_id", purchaseTypeId);
        if( Users.user != null && Users.user.getAccount() != null )
            data.put("account_id", Users.user.getAccount().id);

        DataSource.post( new String[]{"users", "self", "purchases"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String r) {
                try {
                    Gson gson = new Gson();
                    Log.i( TAG, "r: " + r );

                    // The reply is parsed as a UserPurchase, not as a PurchaseOffer, and is passed
                    // to the UserPurchase loader.
                    UserPurchase userPurchase = gson.fromJson( r, UserPurchase.class);

                    Log.i(TAG, "purchases_offer: " + r);
                    loader.onLoad( userPurchase );

                } catch (JsonSyntaxException | IllegalStateException e) {
                    e.printStackTrace();
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error( e.getMessage() )));
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError( code, message);
            }
        }, data );
    }

    /**
     * Convenience overload that delegates with null params.
     */
    public void transaction(PaySystems paySystem, final Transaction.loadOne loader) {
        transaction(paySystem ,loader, null );
    }
    /**
     * Posts to users/self/purchases_offer/transaction. The request body is the pay system's data
     * map exactly as the server sent it inside the offer.
     */
    public void transaction(PaySystems paySystem, final Transaction.loadOne loader, HashMap<String, Object> params) {
        DataSource.post( new String[]{"users", "self", "purchases_offer","transaction"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String r) {
                try {
                    Log.i(TAG, "transaction: " + r);
                    Gson gson = new Gson();
                    // IllegalArgumentException is caught here as well as the two Gson exceptions,
                    // and it is also reported as code -1.
                    Transaction transaction = gson.fromJson( r, Transaction.class);
                    Log.i( TAG, r);
                    loader.onLoad( transaction );
                } catch (JsonSyntaxException | IllegalStateException | IllegalArgumentException e) {
                    e.printStackTrace();
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error( e.getMessage() )));
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError( code, message);
            }
        }, paySystem.data);
    }
    /**
     * Same endpoint and same body as transaction, but the reply is read as a TransactionSbol
     * wrapper that holds an invoice id and a nested Transaction.
     */
    public void transactionSbol(PaySystems paySystem, final TransactionSbol.loadOne loader) {
        DataSource.post( new String[]{"users", "self", "purchases_offer", "transaction"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String r) {
                try {
                    Log.i(TAG, "transaction: " + r);
                    Gson gson = new Gson();
                    TransactionSbol transaction = gson.fromJson( r, TransactionSbol.class);
                    Log.i( TAG, r);
                    loader.onLoad( transaction );
                } catch (JsonSyntaxException | IllegalStateException | IllegalArgumentException e) {
                    e.printStackTrace();
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error( e.getMessage() )));
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError( code, message);
            }
        }, paySystem.data );
    }

    /**
     * Non-static inner class filled in by Gson from each entry of the offer's purchases array.
     */
    public class Purchase extends DataLongObject {
        @SerializedName("title")
        public String title;
        @SerializedName("short")
        public String shortDescription;
        @SerializedName("description")
        public String description;
        /**
         * Price of the purchase as a float; balance and trial flags tell the UI whether the
         * balance can cover it and whether a trial applies.
         */
        @SerializedName("amount")
        public float amount;
        @SerializedName("is_have_money_on_balance")
        public boolean isHaveMoneyOnBalance;
        @SerializedName("is_have_trial")
        public  boolean isHaveTrial;
        @SerializedName("ptype")
        public String pay_type;
        @SerializedName("paymant_from_balance_message")
        public String paymantFromBalanceMessage;
        @SerializedName("period")
        public Period period;

        @SerializedName("trial_period")
        public Period trialPeriod;
        @SerializedName("next_payment")
        public NextPayment nextPayment;

    }

    public class NextPayment extends DataLongObject {
        @SerializedName("next_pay_at")
        public Date nextPayAt;
        @SerializedName("amount")
        public float amount;

    }

    /**
     * One payment method offered for the purchase, filled in by Gson from the paysystems array.
     */
    public class PaySystems extends DataObject {
        @SerializedName("description")
        public String description;
        @SerializedName("name")
        public String name;
        @SerializedName("title")
        public String title;
        @SerializedName("purchase_type_id")
        public String purchaseTypeId;

        /**
         * Numeric form of the string purchase type id, converted by DataLongObject.getLong.
         */
        public long getPurchaseTypeId() {
            return DataLongObject.getLong(purchaseTypeId);
        }
        @SerializedName("payform_shortname")
        public String payFormShortName;
        /**
         * Opaque key/value payload that transaction and transactionSbol post back verbatim as the
         * request body.
         */
        @SerializedName("data")
        public HashMap<String, Object> data;
        @SerializedName("is_saved_card")
        public boolean isSavedCard;
        /**
         * Optional dialog text (title, message, button labels) carried with the pay system;
         * Transaction reuses the same shape.
         */
        @SerializedName("price_change_dialog")
        public PriceChangeDialog priceChangeDialog;

        public class PriceChangeDialog extends DataObject {
            @SerializedName("title")
            public String title;
            @SerializedName("message")
            public String message;
            @SerializedName("btn_ok")
            public String buttonOk;
            @SerializedName("btn_cancel")
            public String buttonCancel;
        }
        @SerializedName("how_to_use")
        public String howToUse;
        @SerializedName("how_to_use_packet")
        public String howToUsePacket;
        @SerializedName("button_text")
        public String buttonText;

        /**
         * Always 0, so pay systems carry no numeric identity; match them by payFormShortName
         * through paySystemExist instead.
         */
        @Override
        public long getId() {
            return 0;
        }

        /**
         * Gson shape holding an offer id, purchase type, pay system name and form, trial flag and
         * pay system version.
         */
        public class Data extends DataObject {
            @SerializedName("offer_id")
            public int id;
            @SerializedName("purchase_type_id")
            public String purchase_type_id;
            @SerializedName("paysystem_name")
            public String paysystemName;
            @SerializedName("payform_shortname")
            public String payFormShortName;
            @SerializedName("is_trial")
            public boolean is_trial;
            @SerializedName("paysystem_version")
            public String paysystemVersion;

        }
    }
    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad( PurchaseOffer r );
    }
    /**
     * A payment transaction returned by the transaction endpoint. The server sends its id as a
     * string; getTransactionId gives it as a number and info polls its status.
     */
    public static class Transaction extends DataLongObject {
        @SerializedName("status_description")
        public  String statusDescription;
        @SerializedName("full_url")
        public String fullUrl;
        @SerializedName("price_change_dialog")
        public PaySystems.PriceChangeDialog priceChangeDialog;

        /**
         * The JSON key is qrcode_ur, so this field is filled only when the server sends that key.
         */
        @SerializedName("qrcode_ur")
        public String qrcodeUrl;
        @SerializedName("invoice_id")
        public long invoice_id;
        @SerializedName("transaction_id")
        public String transactionId;

        /**
         * Cached result of getTransactionId. It stays null until a parse succeeds, so a failed
         * parse is retried on the next call.
         */
        private Long transactionIdValue;
        /**
         * A null stringId or "-1" yields -1 and "-2" yields -2. Otherwise transactionId is parsed
         * as an unsigned decimal, so values above Long.MAX_VALUE wrap negative, e.g.
         * "9223372036854775808" gives Long.MIN_VALUE.
         */
        public long getTransactionId() {
            try {
                if (transactionIdValue == null) {
                    if( stringId == null || stringId.equals("-1") || stringId.equals("-2") ) {
                        transactionIdValue = (stringId == null || stringId.equals("-1")) ? -1L : -2L;
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Long.parseUnsignedLong exists only from API level O, hence the separate
                        // parseUnsignedLong on older devices.
                        transactionIdValue = Long.parseUnsignedLong( transactionId );
                    } else {
                        transactionIdValue = parseUnsignedLong( transactionId );
                    }
                }
                return transactionIdValue;
            } catch (NumberFormatException e) {
                // A malformed or null transactionId ends up here, and the method returns -1
                // without caching.
                e.printStackTrace();
            }
            return -1L;
        }
        /**
         * The string id is the raw transactionId, and info uses it as the last path segment.
         */
        @Override
        public String getStringId() {
            return transactionId ;
        }

        /**
         * Requests users/self/transactions/<id> with no parameters. The loader may be null, and
         * every path checks for it before calling back.
         */
        public void info(final TransactionInfo.loadOne loader) {

            HashMap<String, String> params = new HashMap<>();

            DataSource.call(new String[]{"users", "self", "transactions", getStringId()}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String r) {

                    try {
                        Gson gson = new Gson();
                        TransactionInfo info = gson.fromJson(r, TransactionInfo.class);
                        // "pre_complete" is reported to callers as "in_progress", so they see only
                        // one not-finished state.
                        if( info.status.equals("pre_complete") )
                            info.status = "in_progress";
                        if (loader != null)
                            loader.onLoad( info );
                    } catch (Exception e) {
                        // Any exception, including a NullPointerException when the reply has no
                        // status, is reported as code -1 with a null message.
                        if (loader != null)
                            loader.onError(-1, null );
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null)
                        loader.onError( code, message);
                }
            }, params);
        }
        public interface loadOne extends ResponseObject.LoaderResult {
            void onLoad(Transaction r);
        }
        public interface load extends ResponseObject.LoaderResult {
            void onLoad(Transaction[] r);
        }
    }
    /**
     * Wrapper reply of transactionSbol; here invoice_id is a string, whereas in Transaction it is
     * a long.
     */
    public static class TransactionSbol extends DataLongObject {
        @SerializedName("invoice_id")
        public String invoice_id;
        @SerializedName("transaction")
        public Transaction transaction;

        public interface loadOne extends ResponseObject.LoaderResult {
            void onLoad(TransactionSbol r);
        }
    }
    /**
     * Status snapshot returned by Transaction.info; the status strings decide whether
     * TransactionManager keeps polling.
     */
    public static class TransactionInfo extends DataLongObject {
        @SerializedName("status")
        public String status;
        @SerializedName("amount")
        public float amount;

        @SerializedName("status_description")
        public String statusDescription;

        public interface loadOne extends ResponseObject.LoaderResult {
            void onLoad(TransactionInfo r);
        }
    }
}
