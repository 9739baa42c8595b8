/*
 * Loads the playable stream of a trailer from trailers/<id>/stream, prepares it for the player and
 * keeps it in a static slot before handing it to the caller. Malformed JSON and an empty body both
 * come back through the loader's onError with code -1.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.a24h.api.models.contents.StreamContent;
import ag.common.data.DataLongObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * A trailer of a content item (Content.trailers). Its stream comes from trailers/<id>/stream.
 */
public class Trailers extends DataLongObject {
    private final static String TAG = Trailers.class.getSimpleName();

    @SerializedName("title")
    public String title;

    /**
     * Shared by the whole app; each successful stream() call replaces it before its loader sees
     * the stream.
     */
    public static Stream currentTrailerStream = null;

    public static void setCurrentTrailerStream(Stream stream) {
        currentTrailerStream = stream;
    }

    public DataSource.dataClient stream(final Stream.LoaderOne loader) {
        return DataSource.call(new String[]{"trailers", getStringId(), "stream"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Stream stream;
                try {
                    stream = new Gson().fromJson(body, Stream.class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                if (stream == null) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error("empty stream")));
                    return;
                }
                // The hls url wins when present; otherwise the plain url stays, so url may still
                // be null.
                stream.url = stream.hls != null ? stream.hls : stream.url;
                stream.streamContent = StreamContent.vod;
                setCurrentTrailerStream(stream);
                if (loader != null) loader.onLoad(stream);
            }

            @Override
            public void onError(int code, Message message) {
                // The loader may be null anywhere in this method, and results and errors are then
                // dropped.
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }
}
