/*
 * Holds the ad schedule from the server: banner lists for pre-, mid-, post- and post-pause rolls,
 * plus limits and flags. One process-wide instance is kept through setCurrent and getCurrent, so
 * static helpers such as logVast can read it without a reference.
 */
package ag.a24h.api.models;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class AdLinks extends DataObject {
    private static final String TAG = "AdLinks";

    @SerializedName("period")
    public int period;


    public static class Banner extends DataObject {
        @SerializedName("url")
        public String url;

        @SerializedName("aliases")
        public Map<String, String> aliases;

        /**
         * Resolves an ID through aliases, or returns it unchanged when no key matches. With
         * {"a":"b"}, "a" gives "b" and "c" gives "c". Because value changes inside the loop, a key
         * equal to an earlier replacement can also match, so chained aliases resolve only when the
         * map happens to iterate them in that order.
         */
        public String getUrl(String ID) {
            String value = ID;
            for( Map.Entry<String, String> entry : aliases.entrySet()) {
                if( entry.getKey().equals( value)) {
                    value = entry.getValue();
                }
            }
            return value;
        }

        Banner( String url, Map<String, String> aliases) {
            this.url = url;
            this.aliases = aliases;
        }
    }

    public class MidRoll extends DataObject {
        @SerializedName("url")
        public Banner[] url;

        @SerializedName("marks")
        public long[] marks;
    }

    @SerializedName("pre_roll")
    public Banner[] pre_roll;

    @SerializedName("post_roll")
    public Banner[] post_roll;

    @SerializedName("post_pause_roll")
    public Banner[] post_pause_roll;

    @SerializedName("mid_roll")
    public Banner[] mid_roll;

    @SerializedName("max_advertising")
    public int maxAdvertising;

    @SerializedName("humanId")
    public Integer humanId;

    @SerializedName("max_advertising_per_stream_type")
    public HashMap<String, Integer> maxAdvertisingPerStreamType;

    @SerializedName("allow_disable")
    public boolean allow_disable;


    public AdLinks test() {
        return new AdLinks();
    }

    private static AdLinks current;

    public static void setCurrent( AdLinks links) {
        current = links;
    }

    public static AdLinks getCurrent() {
        return current;
    }

    @SerializedName("log_vast")
    public boolean logVast;

    /**
     * Reports false until setCurrent has stored a non-null instance.
     */
    public static boolean logVast() {
        if( current!=null) {
            return current.logVast;
        }
        return false;
    }
}
