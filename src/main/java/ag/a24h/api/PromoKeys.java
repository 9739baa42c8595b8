/*
 * Checks and activates promo keys for the signed-in user. check sends the key as a path segment
 * and returns a PromoKeysCheckResult telling whether it is valid and needs confirming. active
 * posts the key in the body and returns a description and the promo key record. Both parsers
 * replace a null body with an empty result, so their callbacks never get null.
 */
package ag.a24h.api;

import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Promo keys: check a key (GET users/self/promo_keys/<key>) and activate it
 * (POST users/self/promo_keys {key}).
 */
public class PromoKeys extends DataObject {
    private final static String TAG = PromoKeys.class.getSimpleName();

    @SerializedName("id")
    public long id;
    @SerializedName("key")
    public String key;

    @Override
    public long getId() {
        return id;
    }

    /** The answer of an activation. */
    public static class PromoKeysResult extends DataObject {
        @SerializedName("description")
        public String description;
        @SerializedName("promo_key")
        public PromoKeys promo_key;

        public interface Result extends ResponseObject.LoaderResult {
            void onLoad(PromoKeysResult result);
        }
    }

    /** The answer of a check: whether the key is valid and must be confirmed before activation. */
    public static class PromoKeysCheckResult extends DataObject {
        /**
         * false when the field is absent, and also for a null body, since that becomes a result
         * with Gson's defaults.
         */
        @SerializedName("check")
        public boolean check;
        /**
         * Like check, this is false when the answer leaves it out.
         */
        @SerializedName("is_need_confirm")
        public boolean is_need_confirm;
        @SerializedName("description")
        public String description;
        @SerializedName("promo_key")
        public PromoKeys promo_key;

        public interface Result extends ResponseObject.LoaderResult {
            void onLoad(PromoKeysCheckResult result);
        }
    }

    public static void active(String code, final PromoKeysResult.Result loader) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("key", code);
        DataSource.post(new String[]{"users", "self", "promo_keys"},
                new Users.Parser<PromoKeysResult>(PromoKeysResult.class, loader) {
                    @Override
                    protected void onData(PromoKeysResult data) {
                        // Both the result and its promo_key are filled in, so callers can read
                        // result.promo_key.key without null checks; key itself may still be null.
                        if (data == null)
                            data = new PromoKeysResult();
                        if (data.promo_key == null)
                            data.promo_key = new PromoKeys();
                        if (loader != null)
                            loader.onLoad(data);
                    }
                }, data);
    }

    public static void check(String code, final PromoKeysCheckResult.Result loader) {
        // The key becomes a path segment of the GET, not a query parameter.
        DataSource.call(new String[]{"users", "self", "promo_keys", code},
                new Users.Parser<PromoKeysCheckResult>(PromoKeysCheckResult.class, loader) {
                    @Override
                    protected void onData(PromoKeysCheckResult data) {
                        if (data == null)
                            data = new PromoKeysCheckResult();
                        if (loader != null)
                            loader.onLoad(data);
                    }
                }, null);
    }
}
