/*
 * Playback stream as the API returns it: several source urls, DRM data, thumbnail and screenshot
 * sources, and a start position. chooseUrl fills the inherited url field from those sources
 * according to the stream-type setting. That setting is an int from 1 to 3 in the "stream_type"
 * preference, read and written through StreamType. A static current stream is what hasScreenShort
 * and isDRM inspect, and setCurrent replaces it. loadScreenShot fetches the list of seek points
 * from a full url of its own.
 */
package ag.a24h.api.models;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.drm.DRMData;
import ag.a24h.api.models.contents.StreamContent;
import ag.a24h.api.models.system.Name;
import ag.common.data.DataObject;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.common.data.ValueSelect;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A playback stream as the API returns it (libraries/.../stream, channels/<id>/stream,
 * trailers). The loaders pick url from hls/local/local_low by the stream type setting.
 */
public class Stream extends StreamBase {
    private final static String TAG = Stream.class.getSimpleName();

    @SerializedName("hls")
    public String hls;
    @SerializedName("hls_mbr")
    public String hls_mbr;
    @SerializedName("local")
    public String local;
    @SerializedName("local_low")
    public String local_low;
    @SerializedName("drm")
    public DRMData drm;

    /**
     * Base of the thumbnail urls: img + seconds + ".jpg".
     */
    @SerializedName("img")
    public String img;
    @SerializedName("img_src")
    public String imgSrc;
    @SerializedName("screenshot_url")
    public String screenshotURL;
    /**
     * Url of the list of seek points that have a screenshot.
     */
    @SerializedName("screenshot_timings")
    public String screenshotTimings;

    /**
     * Not read from JSON, because the field is transient.
     */
    public transient ScreenShot screenShots;

    /**
     * Start position in seconds.
     */
    @SerializedName("start_position")
    public long startPosition;

    @SerializedName("stat")
    public Stat stat;

    @SerializedName("pack_shots")
    public PackShot[] packShots;

    /**
     * The content the stream plays, when known.
     */
    public transient ag.a24h.api.models.contents.Content content;

    /**
     * Defaults to live until setStreamContent is called.
     */
    protected transient StreamContent streamContent = StreamContent.live;

    public static class Stat extends DataObject {
        @SerializedName("id")
        public String id;
    }

    public static class PackShot extends DataObject {
        @SerializedName("id")
        public long id;
        @SerializedName("url")
        public String url;
        @SerializedName("type")
        public String type;

        @Override
        public long getId() {
            return id;
        }
    }

    /**
     * Seek points (s) that have a screenshot.
     */
    public static class ScreenShot extends DataObject {
        @SerializedName("seek_points")
        public long[] seekPoints;

        /**
         * The seek point at index, or -1 outside the list.
         */
        public long get(int index) {
            // Example: with seekPoints [10, 20], get(1) is 20, while get(2) and get(-1) are -1, as
            // is any index when there are no seek points.
            if (seekPoints == null || index < 0 || index >= seekPoints.length) return -1;
            return seekPoints[index];
        }

        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(ScreenShot screenShot);
        }
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Stream stream);
    }

    /**
     * Shared by the whole app. Both static checks below read it, and both are false while it is
     * null.
     */
    public static Stream current = null;

    public static void setCurrent(Stream stream) {
        current = stream;
    }

    public void setStreamContent(StreamContent streamContent) {
        this.streamContent = streamContent;
    }

    public StreamContent getStreamContent() {
        return streamContent;
    }

    public boolean havePackShots() {
        return packShots != null && packShots.length > 0;
    }

    public static boolean hasScreenShort() {
        // True when any of the three thumbnail sources is present: a non-empty img, a non-empty
        // screenshotURL, or a DRM thumbnail url.
        return current != null && ((current.img != null && !current.img.isEmpty())
                || (current.screenshotURL != null && !current.screenshotURL.isEmpty())
                || (current.drm != null && current.drm.thumbUrl != null));
    }

    public static boolean isDRM() {
        return current != null && current.drm != null;
    }

    /**
     * Loads the seek points from screenshotTimings (a full url).
     */
    public void loadScreenShot(final ScreenShot.Loader loader) {
        // A stream without a timings url is reported as 404 without sending a request.
        if (screenshotTimings == null || screenshotTimings.isEmpty()) {
            if (loader != null) loader.onError(404, new Message(new Message.Error("no screenshots")));
            return;
        }
        // HTTPTransport takes the complete url, unlike DataSource, which takes path segments.
        new HTTPTransport().get(screenshotTimings, false, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                ScreenShot screenShot;
                try {
                    screenShot = new Gson().fromJson(body, ScreenShot.class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                // Unlike the other loaders here, a null parse result from an empty body is passed
                // to onLoad unchanged.
                if (loader != null) loader.onLoad(screenShot);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        });
    }

    /**
     * Fills url from the stream fields by the stream type setting: hls_mbr replaces hls, then
     * local_low / local / hls by key, hls as the fallback.
     */
    public void chooseUrl() {
        // hls_mbr overwrites hls on this object, so the multi-bitrate url also serves as the later
        // fallback.
        if (hls_mbr != null) hls = hls_mbr;
        // Cleared first so that a url from an earlier call is never kept.
        url = null;
        switch (streamType().key) {
            case "local_low":
                url = local_low;
                break;
            case "local":
                url = local;
                break;
            default:
                url = hls;
                break;
        }
        // Fallback order is hls, local, local_low. Example: the setting is local_low, local_low
        // and hls are null and local is "x", so url becomes "x". If all sources are null, url
        // stays null.
        if (url == null) url = hls;
        if (url == null) url = local;
        if (url == null) url = local_low;
    }

    /*
     * Stream type setting: 1 hls, 2 local (compressed), 3 local_low (udp). Stored in the
     * "stream_type" preference.
     */
    public static void setStreamType(long id) {
        Log.i(TAG, "setStreamType: " + id);
        // The value is stored unchecked. currentType later maps anything outside 1 to 3 back to 1.
        GlobalVar.GlobalVars().setPrefInt("stream_type", (int) id);
    }

    public static StreamType streamType() {
        return StreamType.current();
    }

    public static class StreamType extends Name implements ValueSelect {
        public String key;
        public String humanName;

        public StreamType(long id, String key, String name) {
            super(id, name);
            this.key = key;
            this.humanName = name;
        }

        public static long currentType() {
            int type = GlobalVar.GlobalVars().getPrefInt("stream_type", 1);
            // Example: a stored 0 or 7 is read as 1, HLS.
            if (type < 1 || type > 3) type = 1;
            return type;
        }

        public static StreamType current() {
            long type = currentType();
            for (StreamType streamType : getStreamList())
                if (streamType.getId() == type) return streamType;
            // Fallback only. Because currentType always returns 1 to 3 and the list holds ids 1 to
            // 3, the loop normally matches first.
            return new StreamType(1, "hls", "HLS");
        }

        public static StreamType[] getStreamList() {
            // Builds new objects on each call, with display names taken from resources when a
            // context is available.
            List<StreamType> list = new ArrayList<>();
            list.add(new StreamType(1, "hls", text(R.string.stream_type_hls, "HLS")));
            list.add(new StreamType(2, "local", text(R.string.stream_type_local, "Сжатый")));
            list.add(new StreamType(3, "local_low", text(R.string.stream_type_udp, "UDP")));
            return list.toArray(new StreamType[0]);
        }

        private static String text(int res, String def) {
            Context context = WinTools.getContext();
            // No context, or a failing resource lookup, gives the built-in default text.
            if (context == null) return def;
            try {
                return context.getString(res);
            } catch (RuntimeException e) {
                return def;
            }
        }

        /**
         * Switches to the next type, wrapping round, and returns its id.
         */
        public static int next_value() {
            // Cycles 1 to 2 to 3 and back to 1. Example: from 3 the next value is 1, which is
            // saved before it is returned.
            long next = currentType() + 1;
            if (next > 3) next = 1;
            setStreamType(next);
            return (int) next;
        }

        @Override
        public boolean isSelect() {
            // Marks the entry whose id matches the saved setting as selected.
            return getId() == currentType();
        }

        @Override
        public Name[] getList() {
            return getStreamList();
        }
    }
}
