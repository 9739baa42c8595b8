/*
 * Models a catalogue content item parsed by Gson and wraps every server call about it: reload,
 * episodes, sources, similar items and playback metadata, each reporting parse failures to the
 * loader with code -1 and treating the loader as optional. Items are linked to their parent
 * through a transient field that load() and loadEpisodes() fill in, and ageAccess() uses it to
 * apply the stricter age. A static current item is read elsewhere, for example by
 * StreamBase.update() when it reports the watched position. Metadata closes the path: it ties
 * availability back to this item and starts playback through the matching Library, reporting
 * refusals to Start.
 */
package ag.a24h.api.models.contents;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.History;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.Trailers;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.Image;
import ag.a24h.api.models.system.Start;
import ag.a24h.api.models.system.property.Favorite;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.v3.tools.ContentManger;
import ag.common.data.DataLongObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A VOD content item (film, series, season or episode) from contents/<id>, with its episodes,
 * sources, metadata (where it can be played) and similar items.
 */
public class Content extends DataLongObject {
    private final static String TAG = Content.class.getSimpleName();

    /**
     * The JSON key title lands in name, which showContent() and isFavorite() use.
     */
    @SerializedName("title")
    public String name;
    @SerializedName("short")
    public String shortDescription;
    @SerializedName("description")
    public String description;
    @SerializedName("subtitle")
    public String subtitle;
    @SerializedName("age")
    public int age;
    @SerializedName("content_type")
    public String content_type;
    @SerializedName("parent_id")
    public String parent_id;
    @SerializedName("library_id")
    public int library_id;
    @SerializedName("season")
    public int season;
    @SerializedName("series")
    public int series;
    @SerializedName("year")
    public int year;
    @SerializedName("countries")
    public String[] countries;
    @SerializedName("genres")
    public String[] genres;
    /**
     * Length, in seconds.
     */
    @SerializedName("duration")
    public long duration;
    @SerializedName("cover")
    public ContentCover cover;
    @SerializedName("images")
    public Image[] images;
    /**
     * Seasons of a series.
     */
    @SerializedName("contents")
    public Content[] contents;
    @SerializedName("episodes")
    public Content[] episodes;
    @SerializedName("histories")
    public History[] histories;
    @SerializedName("history")
    public History history;
    @SerializedName("trailers")
    public Trailers[] trailers;
    /**
     * A placeholder card.
     */
    @SerializedName("empty")
    public boolean empty;

    /**
     * Position (s) to resume from, set by deep links.
     */
    public long resume = 0;

    /**
     * Transient, so Gson neither reads nor writes it; setParent(), load() and loadEpisodes() fill
     * it, and it stays null for an item fetched by one() alone.
     */
    protected transient Content parent = null;

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Content content);
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Content[] contents);
    }

    public interface LoaderEpisodesContents extends ResponseObject.LoaderResult {
        void onLoad(Content[] contents);
    }

    public interface LoaderScheduleContent extends ResponseObject.LoaderResult {
        void onLoad(Content channel, ScheduleContent scheduleContent);
    }

    /**
     * One shared item for the app; StreamBase.update() skips the history report while it is null
     * or has no id.
     */
    protected static Content current = null;

    public static Content getCurrent() {
        return current;
    }

    public static void setCurrent(Content content) {
        current = content;
    }

    /**
     * False while no item is current, so no id matches then.
     */
    public static boolean isCurrent(long id) {
        return current != null && current.getId() == id;
    }

    public Content getParent() {
        return parent;
    }

    public void setParent(Content parent) {
        this.parent = parent;
    }

    /**
     * Uses the higher of this item's and its parent's age, then allows access below 18 or when
     * checkAgeAccessCinema() returns false; an episode rated 12 inside a series rated 18 is
     * checked as 18.
     */
    public boolean ageAccess() {
        int a = age;
        if (parent != null && parent.age > a) a = parent.age;
        return a < 18 || !ParentalSettings.checkAgeAccessCinema();
    }

    /**
     * Seconds already watched: the local history first, then the server record.
     */
    public long getHistorySecond() {
        // Example: with no local entry, history null and histories holding 10 then 50 seconds, the
        // result is 50; with none of these it falls back to the deep link resume value, 0 by
        // default.
        History local = ContentManger.getHistory(getId());
        if (local != null) return local.seconds;
        if (history != null) return history.seconds;
        if (histories != null && histories.length > 0) return histories[histories.length - 1].seconds;
        return resume;
    }

    /**
     * Never returns null: an image matched by type or ar wins, then the cover's entry for the key,
     * then an empty string.
     */
    public String getImage(String key) {
        String url = null;
        if (images != null)
            for (Image image : images)
                if (image != null && key != null && (key.equals(image.type) || key.equals(image.ar))) {
                    url = image.src;
                    break;
                }
        if (url == null && cover != null) url = cover.get(key);
        return url == null ? "" : url;
    }

    public String getCover16x9() {
        return getImage("16x9");
    }

    public String getCover2x3() {
        return getImage("2x3");
    }

    public String getCover16x9(int w, int h) {
        return sized(getCover16x9(), w, h);
    }

    public String getCover2x3(int w, int h) {
        return sized(getCover2x3(), w, h);
    }

    /**
     * Without a bg image the 16x9 cover stands in; with both missing the result is an empty
     * string.
     */
    public String getBackground(int w, int h) {
        String url = getImage("bg");
        if (url.isEmpty()) url = getCover16x9();
        return sized(url, w, h);
    }

    /**
     * Appends scaled size and crop to the url, so url u with 320 by 180 becomes
     * u?w=S(320)&h=S(180)&crop=true, where S is GlobalVar.scaleVal; an empty url stays empty
     * rather than becoming a bare query.
     */
    protected static String sized(String url, int w, int h) {
        if (url == null || url.isEmpty()) return "";
        return url + "?w=" + GlobalVar.scaleVal(w) + "&h=" + GlobalVar.scaleVal(h) + "&crop=true";
    }

    public Uri getDeepLink(String source, Library library, long position) {
        String url = "content://" + WinTools.getContext().getPackageName() + "/content/" + getStringId() + "/play";
        List<String> query = new ArrayList<>();
        if (library != null) query.add("library=" + library.getId());
        if (position > 0) query.add("resume=" + position);
        if (source != null) query.add("source=" + source);
        if (!query.isEmpty()) url += "?" + TextUtils.join("&", query);
        return Uri.parse(url);
    }

    /**
     * Fills the content info views (include_content_preview) of the layout: title, subtitle,
     * age, properties and description. onShow runs afterwards when given.
     */
    public void showContent(LinearLayout view, Runnable onShow) {
        // A null layout is ignored, and onShow does not run then.
        if (view == null) return;
        view.setVisibility(View.VISIBLE);
        setText(view, R.id.content_title, name);
        setText(view, R.id.sub_title, subtitle != null ? subtitle : shortDescription);
        // Age 0 becomes an empty string, which setText() turns into a hidden view.
        setText(view, R.id.age, age > 0 ? age + "+" : "");
        List<String> property = new ArrayList<>();
        if (year > 0) property.add(String.valueOf(year));
        if (countries != null && countries.length > 0) property.add(TextUtils.join(", ", countries));
        if (genres != null && genres.length > 0) property.add(TextUtils.join(", ", genres));
        // Duration is in seconds and integer division drops the remainder: 5430 s shows as 90
        // minutes, worded by GlobalVar.decline.
        if (duration > 0) property.add(GlobalVar.decline(duration / 60, "min4"));
        setText(view, R.id.property, TextUtils.join(" • ", property));
        TextView descriptionView = view.findViewById(R.id.description);
        // With no description the view keeps whatever text it had before.
        if (descriptionView != null && description != null) descriptionView.setText(description);
        if (onShow != null) onShow.run();
    }

    /**
     * Only TextViews are touched and a missing id is skipped; null or empty text clears the view
     * and hides it with GONE.
     */
    private static void setText(View view, int id, String text) {
        View v = view.findViewById(id);
        if (v instanceof TextView) {
            ((TextView) v).setText(text == null ? "" : text);
            v.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    private static Message parseError(Exception e) {
        return new Message(new Message.Error(e.getMessage()));
    }

    /**
     * GET contents/<id>.
     */
    public static DataSource.dataClient one(String id, final LoaderOne loader) {
        return DataSource.call(new String[]{"contents", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Content content;
                // A body Gson cannot parse goes to onError with -1; an empty body parses to null
                // and is reported as 404.
                try {
                    content = new Gson().fromJson(body, Content.class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, parseError(e));
                    return;
                }
                if (content == null) {
                    if (loader != null) loader.onError(404, new Message(new Message.Error("not found")));
                    return;
                }
                if (loader != null) loader.onLoad(content);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /**
     * Reloads this item; the result keeps the parent and library of this one.
     */
    public DataSource.dataClient load(final LoaderOne loader) {
        return one(getStringId(), new LoaderOne() {
            @Override
            public void onLoad(Content content) {
                // The reloaded copy lacks the transient parent and may lack library_id (0 counts
                // as unset), so both are taken from this item before the loader sees it.
                if (content.parent == null) content.parent = parent;
                if (content.library_id == 0) content.library_id = library_id;
                if (loader != null) loader.onLoad(content);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        });
    }

    /**
     * GET contents/<id>/episodes: every episode of the series, cached for 5 h by ContentManger.
     */
    public DataSource.dataClient loadEpisodes(final LoaderEpisodesContents loader) {
        Content[] cached = ContentManger.getEpisodes(getId());
        // On a cache hit the loader runs synchronously and the method returns null instead of a
        // client, so callers must not rely on a non-null return.
        if (cached != null) {
            episodes = cached;
            if (loader != null) loader.onLoad(cached);
            return null;
        }
        return DataSource.call(new String[]{"contents", getStringId(), "episodes"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Content[] list;
                try {
                    list = new Gson().fromJson(body, Content[].class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, parseError(e));
                    return;
                }
                if (list == null) list = new Content[0];
                for (Content item : list) {
                    // Each episode points back to this item as parent, which ageAccess() and
                    // load() rely on, and inherits its library when the server gave none.
                    if (item.parent == null) item.parent = Content.this;
                    if (item.library_id == 0) item.library_id = library_id;
                }
                episodes = list;
                // The list is cached only after a successful parse, so a failed load is tried
                // again on the next call.
                ContentManger.putEpisodes(getId(), list);
                if (loader != null) loader.onLoad(list);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /**
     * Set by sources(); while it is null, sourcesIsEmpty() reports true.
     */
    protected Sources sources = null;

    /**
     * GET contents/<id>/sources: other libraries and catch-ups of this item.
     */
    public DataSource.dataClient sources(final Sources.Loader loader) {
        // The parsed result is stored in the sources field before the loader is called.
        return DataSource.call(new String[]{"contents", getStringId(), "sources"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Sources result;
                try {
                    result = new Gson().fromJson(body, Sources.class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, parseError(e));
                    return;
                }
                // A null result becomes an empty Sources, so the field is set after every
                // successful parse.
                if (result == null) result = new Sources();
                sources = result;
                if (loader != null) loader.onLoad(result);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    public boolean sourcesIsEmpty() {
        return sources == null || sources.isEmpty();
    }

    /**
     * GET contents/<id>/similar.
     */
    public DataSource.dataClient similar(final Loader loader) {
        return DataSource.call(new String[]{"contents", getStringId(), "similar"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Content[] list;
                try {
                    list = new Gson().fromJson(body, Content[].class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, parseError(e));
                    return;
                }
                // An empty body gives an empty array rather than null.
                if (loader != null) loader.onLoad(list == null ? new Content[0] : list);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /**
     * GET contents/<id>/metadata: whether and from which library the item can be played.
     */
    public DataSource.dataClient metadata(final Metadata.Loader loader) {
        return DataSource.call(new String[]{"contents", getStringId(), "metadata"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Metadata metadata;
                try {
                    metadata = new Gson().fromJson(body, Metadata.class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, parseError(e));
                    return;
                }
                if (metadata == null) metadata = new Metadata();
                // Linking the metadata to this item lets the two-argument startPlayBack() play it
                // without passing the content again.
                metadata.content = Content.this;
                // A library id of 0 from the server counts as none given, so this item's library
                // is used.
                if (metadata.library_id == 0) metadata.library_id = library_id;
                if (loader != null) loader.onLoad(metadata);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /**
     * Favourite state: onLoad(null) when the item is not a favourite.
     */
    public void isFavorite(final Favorite.LoaderOne loader) {
        // Delegates to a ScheduleContentContent built from this item's id and title.
        new ScheduleContentContent(getStringId(), name).isFavorite(loader);
    }

    public static class Metadata extends DataLongObject {
        @SerializedName("is_available")
        public boolean isAvailable;

        @SerializedName("library_id")
        public int library_id;

        /**
         * "vod" or "catchup": how the item is played.
         */
        @SerializedName("stream_using")
        public Stream streamUsing;

        /**
         * Transient, so Gson leaves it null; metadata() sets it, and while it is null
         * startPlayBack(seconds, start) reports an error.
         */
        public transient Content content;

        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(Metadata metadata);
        }

        /**
         * Always plays full screen, with the content that metadata() linked.
         */
        public void startPlayBack(long seconds, Start start) {
            startPlayBack(seconds, start, content, true);
        }

        /**
         * Plays the content from its library at seconds; access and age go to start.
         */
        public void startPlayBack(long seconds, Start start, Content content, boolean fullScreen) {
            // Checks run in order: missing content, then age, then availability and library, so an
            // age-restricted item reports age even when it is also unavailable.
            if (content == null) {
                if (start != null) start.result(StartType.error);
                return;
            }
            if (!content.ageAccess()) {
                if (start != null) start.result(StartType.age);
                return;
            }
            // getSelLibrary() is the fallback when getLibrary() finds no library for the id.
            Library library = Library.getLibrary(library_id);
            if (library == null) library = Library.getSelLibrary(library_id);
            if (!isAvailable || library == null) {
                Log.i(TAG, "startPlayBack: no access, library " + library_id);
                if (start != null) start.result(StartType.access);
                return;
            }
            // Passes the flag seconds == 0 next to seconds itself: 0 gives true, 120 gives false.
            library.startPlayBack(fullScreen, content, seconds == 0, seconds, start);
        }
    }
}
