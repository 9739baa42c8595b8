/*
 * Holds the client settings in one static instance. It starts as a fresh object carrying the field
 * defaults and is replaced as a whole by the parsed response when load gets a non-null body. Every
 * static getter reads whichever instance is current at call time, so later calls see new values
 * once a load finishes. The blackout url getters and the parental list getter turn empty values
 * into null, so callers need only a null check.
 */
package ag.a24h.api.platform;

import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

/**
 * Client configuration sent by the server (GET configuration). The static getters give the
 * loaded values, or the defaults below before the first load.
 */
public class Configuration extends DataObject {
    private final static String TAG = Configuration.class.getSimpleName();

    /**
     * Never null: getters can run before any load, and onData only replaces it with a non-null
     * object.
     */
    private static Configuration configuration = new Configuration();

    @SerializedName("catchup_blackout_mattress_url")
    public String catchupBlackoutMattressUrl;
    @SerializedName("catchup_blackout_mattress_screenshot_url")
    public String catchupBlackoutMattressScreenshotUrl;
    /** Seconds cut from both ends of a blackout. */
    @SerializedName("catchup_blackout_safe_area")
    public long catchupBlackoutSafeArea = 0;
    /** Seconds a push notification stays on screen. */
    @SerializedName("push_on_display_time")
    public int pushOnDisplayTime = 15;
    /** Seconds a payment transaction is waited for. */
    @SerializedName("transaction_timeout")
    public int transactionTimeout = 30;
    @SerializedName("can_choose_timezone")
    public boolean canChooseTimezone = true;
    @SerializedName("min_search_chars")
    public int minSearchChars = 2;
    /**
     * Stays null unless the server sends the list; read it through getParentalDuration.
     */
    @SerializedName("parental_duration")
    public ParentalDuration[] parentalDuration;

    /** A parental access period: its name and its length in minutes. */
    public static class ParentalDuration extends DataObject {
        @SerializedName("name")
        public String name;
        @SerializedName("duration")
        public int duration;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Configuration configuration);
    }

    public static void load(final Loader loader) {
        // The request path is the single segment configuration. onError only logs the code and
        // leaves the rest to the Users.Parser base.
        DataSource.call(new String[]{"configuration"}, new Users.Parser<Configuration>(Configuration.class, loader) {
            @Override
            protected void onData(Configuration data) {
                // A null body keeps the previous instance, so the loader still gets a usable
                // object, e.g. the defaults on first start.
                if (data != null)
                    configuration = data;
                // With a null loader, load only updates the stored instance.
                if (loader != null)
                    loader.onLoad(configuration);
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "load error: " + code);
                super.onError(code, message);
            }
        }, null);
    }

    /**
     * Returns the shared instance itself, whose public fields are the ones every getter reads.
     */
    public static Configuration getConfiguration() {
        return configuration;
    }

    public static String getCatchupBlackoutMattressUrl() {
        String url = configuration.catchupBlackoutMattressUrl;
        // An empty string counts as no url, so "" and a missing field both give null.
        return url == null || url.isEmpty() ? null : url;
    }

    public static String getCatchupBlackoutMattressScreenshotUrl() {
        String url = configuration.catchupBlackoutMattressScreenshotUrl;
        return url == null || url.isEmpty() ? null : url;
    }

    public static long getCatchupBlackoutSafeArea() {
        return configuration.catchupBlackoutSafeArea;
    }

    public static int getPushOnDisplayTime() {
        return configuration.pushOnDisplayTime;
    }

    public static int getTransactionTimeout() {
        return configuration.transactionTimeout;
    }

    public static boolean canChooseTimezone() {
        return configuration.canChooseTimezone;
    }

    public static int getMinSearchChars() {
        return configuration.minSearchChars;
    }

    /** Null when the server sends no list (the built-in periods are used then). */
    public static ParentalDuration[] getParentalDuration() {
        ParentalDuration[] list = configuration.parentalDuration;
        // An empty array is treated like a missing one, so zero periods also gives null.
        return list == null || list.length == 0 ? null : list;
    }
}
