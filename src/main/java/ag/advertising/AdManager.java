package ag.advertising;

import ag.a24h.api.Message;
import ag.a24h.api.models.AdLinks;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Map;
import java.util.Random;

/**
 * Rules of the pre-roll ads: the ad links of the service (AdLinks: the VAST addresses, the pause
 * between two ads, the most ads per session), the time of the last ad, and the address of the
 * next pre-roll for a channel.
 */
public class AdManager {
    private static final String TAG = AdManager.class.getSimpleName();

    /**
     * Time (ms) of the last ad shown, or of an entry (deep link) that must not start with one.
     */
    private static long lastTimeAdvertising = 0;
    /**
     * Ads shown since the application started.
     */
    private static int count = 0;
    private static int next = 0;
    private static final Random random = new Random();
    /**
     * The ad links have been asked for once.
     */
    private static boolean loaded = false;

    public static boolean isLoaded() {
        return loaded || AdLinks.getCurrent() != null;
    }

    public static void setLastTimeAdvertising(long time) {
        Log.i(TAG, "setLastTimeAdvertising: " + time);
        lastTimeAdvertising = time;
    }

    public static long getLastTimeAdvertising() {
        return lastTimeAdvertising;
    }

    /**
     * Loads the ad links (GET ad_links) and makes them current. An error leaves no ad links: no
     * ads are played.
     */
    public static void load(Runnable done) {
        loaded = true;
        DataSource.call(new String[]{"ad_links"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                try {
                    AdLinks.setCurrent(new Gson().fromJson(body, AdLinks.class));
                } catch (JsonSyntaxException | IllegalStateException e) {
                    Log.i(TAG, "ad_links: " + e.getMessage());
                }
                if (done != null) done.run();
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "ad_links error: " + code);
                if (done != null) done.run();
            }
        }, null);
    }

    /**
     * An ad may start now: links with pre-rolls exist, the pause (period, s) since the last ad has
     * passed and the session limit is not reached.
     */
    public static boolean isAllow() {
        AdLinks links = AdLinks.getCurrent();
        if (links == null || links.pre_roll == null || links.pre_roll.length == 0) return false;
        if (links.maxAdvertising > 0 && count >= links.maxAdvertising) return false;
        long period = Math.max(links.period, 0) * 1000L;
        return System.currentTimeMillis() - lastTimeAdvertising >= period;
    }

    public static boolean allowDisable() {
        return AdLinks.getCurrent() != null && AdLinks.getCurrent().allow_disable;
    }

    /**
     * Address of the next pre-roll (the banners take turns), with its place holders filled:
     * {channel_id} (through the banner's aliases), {random} and {timestamp}. Null when there is
     * none.
     */
    public static String getPreRoll(ChannelList channel) {
        AdLinks links = AdLinks.getCurrent();
        if (links == null || links.pre_roll == null || links.pre_roll.length == 0) return null;
        AdLinks.Banner banner = links.pre_roll[next % links.pre_roll.length];
        next++;
        if (banner == null || banner.url == null || banner.url.isEmpty()) return null;
        String id = channel == null ? "0" : String.valueOf(channel.getId());
        String channelAlias = banner.aliases == null ? id : banner.getUrl(id);
        String url = banner.url
                .replace("{channel_id}", Uri.encode(channelAlias))
                .replace("{random}", String.valueOf(Math.abs(random.nextInt())))
                .replace("{timestamp}", String.valueOf(System.currentTimeMillis() / 1000));
        if (banner.aliases != null) {
            for (Map.Entry<String, String> alias : banner.aliases.entrySet()) {
                url = url.replace("{" + alias.getKey() + "}", Uri.encode(alias.getValue()));
            }
        }
        return url;
    }

    /**
     * Counts a shown ad and starts its pause.
     */
    public static void shown() {
        count++;
        setLastTimeAdvertising(System.currentTimeMillis());
    }
}
