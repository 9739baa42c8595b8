package ag.a24h.api.models;

import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.Message;
import ag.a24h.api.models.contents.Content;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.net.Uri;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Common part of a playable stream: the chosen url, the start position and the position report
 * that the player sends while it plays.
 */
public class StreamBase extends DataObject {
    private final static String TAG = StreamBase.class.getSimpleName();

    /**
     * The url the player opens; chosen from hls/local/local_low by the loaders.
     */
    @SerializedName("url")
    public String url;

    /**
     * Position (s) the playback was started from; the player subtracts it before update().
     */
    public long startPositionOrigin = 0;

    /**
     * Last position (ms) given to update().
     */
    protected transient long position = 0;
    protected transient long lastSend = 0;

    /**
     * Positions are sent at most once in this period unless forced.
     */
    protected final static long SEND_PERIOD = 30 * 1000;

    /**
     * Stores the playback position (ms from the start position) and, for VOD content, reports it
     * to users/self/history every 30 s or when forced (pause, stop).
     */
    public void update(long position, boolean forced) {
        this.position = position;
        long now = System.currentTimeMillis();
        if (!forced && now - lastSend < SEND_PERIOD) return;
        lastSend = now;

        if (PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.vod) return;
        Content content = Content.getCurrent();
        if (content == null || content.getStringId() == null) return;

        long seconds = startPositionOrigin + position / 1000;
        if (seconds < 0) seconds = 0;
        HashMap<String, String> data = new HashMap<>();
        data.put("content_id", content.getStringId());
        data.put("seconds", String.valueOf(seconds));
        Log.i(TAG, "update: content " + content.getStringId() + " seconds: " + seconds);
        DataSource.post(new String[]{"users", "self", "history"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "update error: " + code);
            }
        }, data);
    }

    public long getPosition() {
        return position;
    }

    /**
     * Host (with the port when given) of the url, or an empty string.
     */
    public String host() {
        if (url == null) return "";
        try {
            Uri uri = Uri.parse(url);
            if (uri.getHost() == null) return "";
            return uri.getPort() > 0 ? uri.getHost() + ":" + uri.getPort() : uri.getHost();
        } catch (RuntimeException e) {
            return "";
        }
    }
}
