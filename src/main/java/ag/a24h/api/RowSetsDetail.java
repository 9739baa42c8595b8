/*
 * Turns a row-set JSON response into a RowSetsDetail whose rows are concrete Row subclasses, and
 * lets each row fetch further pages of its items. The Gson from gson() sends every element of rows
 * through Row.fromJson. That method picks the subclass from the array key the row object carries
 * (contents, promotions, channels or histories) and, for contents and promotions, from its
 * template. The paging loaders call rows/<id>/contents, promotions, channels or histories through
 * DataSource.call, then normalise the body with page() so a bare list or a partial object becomes
 * a full row object. The typed result goes to the caller's Loader, and caught JSON failures go to
 * onError with code -1.
 */
package ag.a24h.api;

import ag.a24h.api.models.History;
import ag.a24h.api.models.Promotion;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.system.Image;
import ag.a24h.api.models.system.ImageScale;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataLongObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * The rows of a row set (rowsets/<id>, rowsets/<id>/search). Each row is typed by its template
 * and by what it carries: contents, promotions, channels or histories. Rows without items load
 * them page by page through rows/<id>/... .
 */
public class RowSetsDetail extends DataLongObject {
    private final static String TAG = RowSetsDetail.class.getSimpleName();

    @SerializedName("title")
    public String title;

    @SerializedName("rows")
    public Row[] rows;

    /**
     * Receives the parsed detail built by loaderAll, or the transport or parse error.
     */
    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(RowSetsDetail rowSetsDetail);
    }

    /**
     * Gson that builds each row as the subclass its JSON asks for.
     */
    protected static Gson gson() {
        // A new Gson is built on each call. The adapter is registered for the exact type Row, so
        // the Row elements of the rows array go through Row.fromJson, while the top-level title
        // and the subclasses that fromJson asks for parse normally.
        return new GsonBuilder()
                .registerTypeAdapter(Row.class, (JsonDeserializer<Row>) (json, typeOfT, context) -> Row.fromJson(json))
                .create();
    }

    /**
     * Adapts a Loader to the raw-body callback that DataSource expects. On success the caller gets
     * a non-null detail with a non-null rows array; for example, a body of {} gives title null and
     * rows of length 0.
     */
    static ResponseObject.LoaderAll loaderAll(final Loader loader) {
        return new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                RowSetsDetail detail;
                try {
                    detail = gson().fromJson(body, RowSetsDetail.class);
                } catch (JsonParseException | IllegalStateException e) {
                    // The exception message is wrapped as the error text, and onLoad is not called
                    // for this body.
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                // Gson returns null for an empty body or a JSON null, so an empty detail is passed
                // on instead.
                if (detail == null) detail = new RowSetsDetail();
                if (detail.rows == null) detail.rows = new Row[0];
                if (loader != null) loader.onLoad(detail);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        };
    }

    /**
     * Base row with the shared metadata; fromJson also returns it as is when the JSON carries none
     * of the known item arrays.
     */
    public static class Row extends DataLongObject {
        @SerializedName("title")
        public String title;
        /**
         * "content-h", "content-v", "favorite-h", "channel", "channels", "promo-wide", "promo-bg",
         * "branded_button", "button", "collection-v", "history", "categories", ...
         */
        @SerializedName("template")
        public String template;
        @SerializedName("content_type")
        public String contentType;
        @SerializedName("row_type")
        public String row_type;
        /**
         * A primitive int, so a missing library_id reads as 0.
         */
        @SerializedName("library_id")
        public int library_id;

        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(Row row);
        }

        /* item types */
        public static class ContentHorizontal extends Content {
        }

        public static class ContentVertical extends Content {
        }

        public static class PromotionPromoWide extends Promotion {
        }

        public static class PromotionBrandedButton extends Promotion {
        }

        public static class PromotionCollectionVertical extends Promotion {
        }

        public static class PromotionBackground extends Promotion {
            @SerializedName("graphic_title")
            public ImageScale graphicTitle;
            @SerializedName("background")
            public Image background;
        }

        /* row types */
        public static class RowContent<T extends Content> extends Row {
            /**
             * The concrete subclasses fix T, so Gson builds the elements as ContentHorizontal or
             * ContentVertical rather than as plain Content.
             */
            @SerializedName("contents")
            public T[] contents;

            public interface Loader extends ResponseObject.LoaderResult {
                void onLoad(RowContent<?> rowContent);
            }
        }

        /**
         * Chosen by contentClass for the templates "content-h" and "favorite-h"; every other
         * template, including null, gets RowContentVertical.
         */
        public static class RowContentHorizontal extends RowContent<ContentHorizontal> {
        }

        public static class RowContentVertical extends RowContent<ContentVertical> {
        }

        public static class RowPromotion<T extends Promotion> extends Row {
            /**
             * As with contents, the element class comes from the concrete subclass that
             * promotionClass picks from the template.
             */
            @SerializedName("promotions")
            public T[] promotions;

            public interface Loader extends ResponseObject.LoaderResult {
                void onLoad(RowPromotion<?> rowPromotion);
            }
        }

        /**
         * Fallback for a null template or any template that promotionClass does not list.
         */
        public static class RowPromotionSimple extends RowPromotion<Promotion> {
        }

        public static class RowPromotionPromoWide extends RowPromotion<PromotionPromoWide> {
        }

        public static class RowPromotionBrandedButton extends RowPromotion<PromotionBrandedButton> {
        }

        public static class RowPromotionCollectionVertical extends RowPromotion<PromotionCollectionVertical> {
        }

        public static class RowPromotionBackground extends RowPromotion<PromotionBackground> {
        }

        public static class RowChannels extends Row {
            /**
             * After parsing, both fromJson and loadChannels pass this array through known(), so it
             * can hold catalog objects rather than freshly parsed ones.
             */
            @SerializedName("channels")
            public ChannelList[] channels;

            public interface Loader extends ResponseObject.LoaderResult {
                void onLoad(RowChannels rowChannels);
            }
        }

        public static class RowHistory extends Row {
            @SerializedName("histories")
            public History[] histories;

            public interface Loader extends ResponseObject.LoaderResult {
                void onLoad(RowHistory rowHistory);
            }
        }

        /**
         * A null template gives false, because the constant is the receiver of equals.
         */
        protected static boolean isHorizontal(String template) {
            return "content-h".equals(template) || "favorite-h".equals(template);
        }

        /**
         * For example, "content-v", "collection-v" or a null template all give RowContentVertical.
         */
        protected static Class<? extends RowContent<?>> contentClass(String template) {
            return isHorizontal(template) ? RowContentHorizontal.class : RowContentVertical.class;
        }

        /**
         * The two spellings "collection-v" and "collection_vertical" map to the same class.
         */
        protected static Class<? extends RowPromotion<?>> promotionClass(String template) {
            if (template == null) return RowPromotionSimple.class;
            switch (template) {
                case "promo-wide":
                    return RowPromotionPromoWide.class;
                case "promo-bg":
                    return RowPromotionBackground.class;
                case "branded_button":
                    return RowPromotionBrandedButton.class;
                case "collection-v":
                case "collection_vertical":
                    return RowPromotionCollectionVertical.class;
                default:
                    return RowPromotionSimple.class;
            }
        }

        /**
         * Builds the row as the subclass its JSON asks for.
         */
        static Row fromJson(JsonElement json) {
            // A plain Gson is used here because one carrying the Row adapter would call this
            // method again for the Row.class fallback below.
            Gson gson = new Gson();
            // A JSON null yields null. An array or a primitive is handed to Gson as a base Row,
            // which Gson cannot build from such a value.
            if (json == null || !json.isJsonObject()) return gson.fromJson(json, Row.class);
            JsonObject object = json.getAsJsonObject();
            // A template that is present but JSON null is treated as missing, so contentClass and
            // promotionClass fall back to their defaults.
            String template = object.has("template") && !object.get("template").isJsonNull()
                    ? object.get("template").getAsString() : null;
            Row row;
            // The order of the checks sets precedence: an object with both contents and promotions
            // becomes a content row. Only array values count, so "contents": null falls through to
            // the next check.
            if (object.has("contents") && object.get("contents").isJsonArray())
                row = gson.fromJson(object, contentClass(template));
            else if (object.has("promotions") && object.get("promotions").isJsonArray())
                row = gson.fromJson(object, promotionClass(template));
            else if (object.has("channels") && object.get("channels").isJsonArray()) {
                RowChannels rowChannels = gson.fromJson(object, RowChannels.class);
                // Channels whose ids the catalog knows are swapped for the catalog objects.
                rowChannels.channels = known(rowChannels.channels);
                row = rowChannels;
            } else if (object.has("histories") && object.get("histories").isJsonArray())
                row = gson.fromJson(object, RowHistory.class);
            else
                row = gson.fromJson(object, Row.class);
            return row;
        }

        /**
         * Channels are replaced by the catalog objects with the same id, so that state kept
         * there (current, resume) is shared.
         */
        protected static ChannelList[] known(ChannelList[] channels) {
            // A null array passes through. The array is changed in place and returned; an id that
            // ChannelList.get does not know keeps the parsed object.
            if (channels == null) return null;
            for (int i = 0; i < channels.length; i++) {
                ChannelList channel = ChannelList.get(channels[i].getId());
                if (channel != null) channels[i] = channel;
            }
            return channels;
        }

        /**
         * A page response is an object with the list under key, or the bare list.
         */
        protected JsonObject page(String body, String key) {
            // A malformed body throws JsonSyntaxException here, which the calling loaders catch as
            // JsonParseException.
            JsonElement element = JsonParser.parseString(body);
            JsonObject object;
            // For example, the body [{"id":1}] with the key "contents" becomes
            // {"contents":[{"id":1}]}.
            if (element.isJsonArray()) {
                object = new JsonObject();
                object.add(key, (JsonArray) element);
            } else {
                // A primitive or JSON-null body makes getAsJsonObject throw IllegalStateException,
                // which the callers report as code -1.
                object = element.getAsJsonObject();
            }
            // Fields missing from the page are copied from this row, so the template still drives
            // the class choice in contentClass or promotionClass. Values that the server sends
            // take precedence.
            if (!object.has("template") && template != null) object.addProperty("template", template);
            if (!object.has("id") && getStringId() != null) object.addProperty("id", getStringId());
            if (!object.has("title") && title != null) object.addProperty("title", title);
            if (!object.has("content_type") && contentType != null) object.addProperty("content_type", contentType);
            return object;
        }

        /**
         * Both values are sent as decimal strings, for example offset 20 and limit 10 become "20"
         * and "10".
         */
        protected static HashMap<String, String> pageParams(int offset, int limit) {
            HashMap<String, String> params = new HashMap<>();
            params.put("offset", String.valueOf(offset));
            params.put("limit", String.valueOf(limit));
            return params;
        }

        /**
         * GET rows/<id>?offset=: one row with its first items.
         */
        public static DataSource.dataClient load(String id, int offset, final Loader loader) {
            // Only the offset is sent; there is no limit parameter on this call.
            HashMap<String, String> params = new HashMap<>();
            params.put("offset", String.valueOf(offset));
            return DataSource.call(new String[]{"rows", id}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String body) {
                    Row row;
                    try {
                        // The row goes through fromJson, so the loader gets whichever subclass the
                        // item arrays in the body call for, or a base Row when there are none.
                        row = fromJson(JsonParser.parseString(body));
                    } catch (JsonParseException | IllegalStateException e) {
                        if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        return;
                    }
                    if (loader != null) loader.onLoad(row);
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null) loader.onError(code, message);
                }
            }, params);
        }

        /**
         * GET rows/<id>/contents?offset=&limit=.
         */
        public DataSource.dataClient loadContent(int offset, int limit, final RowContent.Loader loader) {
            return loadContents(pageParams(offset, limit), loader);
        }

        /**
         * GET rows/<id>/contents?search=&offset=&limit=: the contents of a search row.
         */
        public DataSource.dataClient loadContentSearch(String text, int offset, int limit, final RowContent.Loader loader) {
            HashMap<String, String> params = pageParams(offset, limit);
            // A null search text is sent as an empty search parameter.
            params.put("search", text == null ? "" : text);
            return loadContents(params, loader);
        }

        protected DataSource.dataClient loadContents(HashMap<String, String> params, final RowContent.Loader loader) {
            // The path uses this row's string id, so the row must carry an id before paging.
            return DataSource.call(new String[]{"rows", getStringId(), "contents"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String body) {
                    RowContent<?> rowContent;
                    try {
                        JsonObject object = page(body, "contents");
                        // The template here is the body's own template, or this row's template
                        // that page() filled in.
                        String tmpl = !object.has("template") || object.get("template").isJsonNull() ? null : object.get("template").getAsString();
                        rowContent = new Gson().fromJson(object, contentClass(tmpl));
                    } catch (JsonParseException | IllegalStateException | NullPointerException e) {
                        if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        return;
                    }
                    // A null template becomes "", which isHorizontal reads as vertical.
                    if (rowContent.template == null) rowContent.template = "";
                    // With no contents array, the row is rebuilt as the subclass that isHorizontal
                    // picks and given a zero-length array, so onLoad never sees null contents.
                    if (rowContent.contents == null)
                        rowContent = isHorizontal(rowContent.template) ? emptyHorizontal(rowContent) : emptyVertical(rowContent);
                    if (loader != null) loader.onLoad(rowContent);
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null) loader.onError(code, message);
                }
            }, params);
        }

        private static RowContent<?> emptyHorizontal(RowContent<?> source) {
            // Serialising the parsed row and reading it back as RowContentHorizontal gives a new
            // object of the exact subclass with the same serialised fields.
            RowContentHorizontal row = new Gson().fromJson(new Gson().toJson(source), RowContentHorizontal.class);
            row.template = source.template;
            row.contents = new ContentHorizontal[0];
            return row;
        }

        private static RowContent<?> emptyVertical(RowContent<?> source) {
            RowContentVertical row = new Gson().fromJson(new Gson().toJson(source), RowContentVertical.class);
            row.template = source.template;
            row.contents = new ContentVertical[0];
            return row;
        }

        public DataSource.dataClient loadPromotion(final RowPromotion.Loader loader) {
            // First page only: offset 0, up to 100 promotions.
            return loadPromotion(0, 100, loader);
        }

        /**
         * GET rows/<id>/promotions?offset=&limit=.
         */
        public DataSource.dataClient loadPromotion(int offset, int limit, final RowPromotion.Loader loader) {
            return DataSource.call(new String[]{"rows", getStringId(), "promotions"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String body) {
                    RowPromotion<?> rowPromotion;
                    try {
                        JsonObject object = page(body, "promotions");
                        String tmpl = !object.has("template") || object.get("template").isJsonNull() ? null : object.get("template").getAsString();
                        // A missing or non-array promotions value is replaced by an empty array,
                        // so the parsed row has zero promotions rather than null.
                        if (!object.has("promotions") || !object.get("promotions").isJsonArray())
                            object.add("promotions", new JsonArray());
                        rowPromotion = new Gson().fromJson(object, promotionClass(tmpl));
                    } catch (JsonParseException | IllegalStateException | NullPointerException e) {
                        if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        return;
                    }
                    if (loader != null) loader.onLoad(rowPromotion);
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null) loader.onError(code, message);
                }
            }, pageParams(offset, limit));
        }

        public DataSource.dataClient loadChannels(final RowChannels.Loader loader) {
            // Asks for up to 1000 channels from offset 0 in a single page.
            return loadChannels(0, 1000, loader);
        }

        /**
         * GET rows/<id>/channels?offset=&limit=.
         */
        public DataSource.dataClient loadChannels(int offset, int limit, final RowChannels.Loader loader) {
            return loadChannels(pageParams(offset, limit), loader);
        }

        /**
         * GET rows/<id>/channels?search=: the channels of a search row.
         */
        public DataSource.dataClient loadSearchChannels(String text, final RowChannels.Loader loader) {
            // The channel search covers the first 1000 results only.
            HashMap<String, String> params = pageParams(0, 1000);
            params.put("search", text == null ? "" : text);
            return loadChannels(params, loader);
        }

        protected DataSource.dataClient loadChannels(HashMap<String, String> params, final RowChannels.Loader loader) {
            return DataSource.call(new String[]{"rows", getStringId(), "channels"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String body) {
                    RowChannels rowChannels;
                    try {
                        rowChannels = new Gson().fromJson(page(body, "channels"), RowChannels.class);
                    } catch (JsonParseException | IllegalStateException e) {
                        if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        return;
                    }
                    // A missing channels array becomes zero-length before known(), so both the log
                    // line and the loader can read its length.
                    if (rowChannels.channels == null) rowChannels.channels = new ChannelList[0];
                    rowChannels.channels = known(rowChannels.channels);
                    Log.i(TAG, "loadChannels: " + rowChannels.channels.length);
                    if (loader != null) loader.onLoad(rowChannels);
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null) loader.onError(code, message);
                }
            }, params);
        }

        /**
         * GET rows/<id>/histories: the continue-watching items of the user.
         */
        public DataSource.dataClient loadHistory(final RowHistory.Loader loader) {
            // No paging parameters are sent; the whole history list comes in one response.
            return DataSource.call(new String[]{"rows", getStringId(), "histories"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String body) {
                    RowHistory rowHistory;
                    try {
                        rowHistory = new Gson().fromJson(page(body, "histories"), RowHistory.class);
                    } catch (JsonParseException | IllegalStateException e) {
                        if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        return;
                    }
                    // A missing histories array becomes zero-length, so the loader never gets null
                    // histories.
                    if (rowHistory.histories == null) rowHistory.histories = new History[0];
                    if (loader != null) loader.onLoad(rowHistory);
                }

                @Override
                public void onError(int code, Message message) {
                    if (loader != null) loader.onError(code, message);
                }
            }, null);
        }
    }
}
