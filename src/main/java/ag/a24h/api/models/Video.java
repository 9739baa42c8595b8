/*
 * Holds a catalogue video parsed by Gson, with its episodes, and loads either a filter's list or a
 * single item from the server. Each loader parses the response body itself: malformed JSON goes to
 * onError with code -1, and one() turns an empty result into a 404 error and a null episode array
 * into an empty one. seasons() regroups the flat episode array into Season objects in first-seen
 * order for display.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.Image;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An item of the older VOD catalogue (GET videos/<id>), with its episodes grouped in seasons.
 */
public class Video extends DataObject {

    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("title")
    public String title;
    @SerializedName("description")
    public String description;
    @SerializedName("age")
    public int age;
    @SerializedName("channel_id")
    public long channel_id;
    @SerializedName("content")
    public String content;
    @SerializedName("destination")
    public Destination destination;
    @SerializedName("images")
    public Image[] images;
    @SerializedName("episodes")
    public Episode[] episodes = new Episode[0];

    @Override
    public long getId() {
        return id;
    }

    public static class History extends DataObject {
        @SerializedName("seconds")
        public long seconds;
    }

    public static class Episode extends DataObject {
        @SerializedName("id")
        public long id;
        @SerializedName("name")
        public String name;
        @SerializedName("season")
        public int season;
        /**
         * This default lets callers read history.seconds without a null check when the JSON omits
         * the field; an explicit null in the JSON still replaces it.
         */
        @SerializedName("history")
        public History history = new History();

        @Override
        public long getId() {
            return id;
        }
    }

    /**
     * Built only by seasons(), never parsed from JSON; its id is the season number.
     */
    public static class Season extends DataObject {
        public int number;
        protected List<Episode> list = new ArrayList<>();

        public Season(int number) {
            this.number = number;
        }

        @Override
        public long getId() {
            return number;
        }

        /**
         * Returns a fresh array on each call, so changing it does not touch the season's list.
         */
        public Episode[] episodes() {
            return list.toArray(new Episode[0]);
        }
    }

    /**
     * Episodes grouped by their season number, in order of appearance.
     */
    public Season[] seasons() {
        // LinkedHashMap keeps seasons in the order their first episode appears: episodes with
        // seasons 2, 1, 2 give season 2 with two episodes, then season 1 with one.
        Map<Integer, Season> map = new LinkedHashMap<>();
        if (episodes != null)
            for (Episode episode : episodes) {
                Season season = map.get(episode.season);
                if (season == null) {
                    season = new Season(episode.season);
                    map.put(episode.season, season);
                }
                season.list.add(episode);
            }
        return map.values().toArray(new Season[0]);
    }

    public String getImage(String type) {
        return getTypeImage(type);
    }

    /**
     * Returns the src of the first image whose type or ar equals type and whose src is set, else
     * the first image's src, else an empty string; for images poster (src a) and 16x9 by ar (src
     * b), type 16x9 gives b and bg gives a.
     */
    public String getTypeImage(String type) {
        if (images == null || images.length == 0) return "";
        for (Image image : images)
            if (image != null && type != null && (type.equals(image.type) || type.equals(image.ar)) && image.src != null)
                return image.src;
        return images[0].src == null ? "" : images[0].src;
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Video video);
    }

    public interface LoaderList extends ResponseObject.LoaderResult {
        void onLoad(Video[] videos);
    }

    /**
     * The catalogue of a filter (GET filters/<id>/videos).
     */
    public static void list(long filterId, final LoaderList loader) {
        // Unlike one(), this method calls the loader without a null check, so a caller must pass
        // one.
        DataSource.call(new String[]{"filters", String.valueOf(filterId), "videos"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Video[] videos;
                try {
                    videos = new Gson().fromJson(body, Video[].class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                // Gson returns null for an empty body, which becomes an empty array here.
                loader.onLoad(videos == null ? new Video[0] : videos);
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, null);
    }

    public static void one(long id, final LoaderOne loader) {
        DataSource.call(new String[]{"videos", String.valueOf(id)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Video video;
                try {
                    video = new Gson().fromJson(body, Video.class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                if (video == null) {
                    if (loader != null) loader.onError(404, new Message(new Message.Error("not found")));
                    return;
                }
                if (video.episodes == null) video.episodes = new Episode[0];
                if (loader != null) loader.onLoad(video);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }
}
