/*
 * Holds one category of the older VOD catalogue, its child filters and promo cards. Every loaded
 * filter and all its descendants are stored in a static map keyed by id. Children inherit their
 * parent's type before they are stored. get, parent and the search helpers work only on that map,
 * so they find nothing until load has returned the relevant filters. The image helpers pick an
 * image by type and fall back to the first image.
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

import java.util.HashMap;

/**
 * A filter (category) of the older VOD catalogue (GET filters/<id>), with child filters and
 * promo items. Loaded filters are kept by id.
 */
public class Filter extends DataObject {

    @SerializedName("id")
    public long id;
    @SerializedName("title")
    public String title;
    @SerializedName("name")
    public String name;
    @SerializedName("description")
    public String description;
    @SerializedName("image")
    public String image;
    /**
     * "program" or "video".
     */
    @SerializedName("type")
    public String type;
    @SerializedName("destination")
    public Destination destination;
    @SerializedName("images")
    public Image[] images;
    /**
     * The default is an empty array, but JSON can set the field to null. load and remember check
     * for that.
     */
    @SerializedName("filters")
    public Filter[] filters = new Filter[0];
    @SerializedName("promo_standarts")
    public promoStandart[] promo_standarts;

    @Override
    public long getId() {
        return id;
    }

    public static class promoStandart extends DataObject {
        @SerializedName("id")
        public long id;
        @SerializedName("title")
        public String title;
        @SerializedName("description")
        public String description;
        @SerializedName("destination")
        public Destination destination;
        @SerializedName("images")
        public Image[] images;

        @Override
        public long getId() {
            return id;
        }

        public String getTypeImage(String type) {
            return typeImage(images, type);
        }
    }

    public interface LoaderOn extends ResponseObject.LoaderResult {
        void onLoad(Filter filter);
    }

    /**
     * Shared by all loads. A later load of a filter with the same id replaces the stored object.
     */
    protected static HashMap<Long, Filter> filtersMap = new HashMap<>();

    /**
     * Example: images [{type "wide", src "a"}, {type "poster", src "b"}]. Type "poster" gives "b",
     * and type "square" gives "a", the first image. No images gives an empty string.
     */
    protected static String typeImage(Image[] images, String type) {
        if (images == null || images.length == 0) return "";
        for (Image img : images)
            if (img != null && type != null && type.equals(img.type) && img.src != null) return img.src;
        return images[0].src == null ? "" : images[0].src;
    }

    public String getTypeImage(String type) {
        String url = typeImage(images, type);
        // The filter's own image field is used only when the images array yields an empty string.
        return url.isEmpty() && image != null ? image : url;
    }

    /**
     * Walks the whole child tree recursively. A child with no type copies its parent's type before
     * it is stored, so a typed search also matches nested filters.
     */
    protected static void remember(Filter filter) {
        if (filter == null) return;
        filtersMap.put(filter.id, filter);
        if (filter.filters != null)
            for (Filter child : filter.filters) {
                if (child.type == null) child.type = filter.type;
                remember(child);
            }
    }

    public static Filter get(long id) {
        return filtersMap.get(id);
    }

    /**
     * The loaded filter that has the filter with id among its children.
     */
    public static Filter parent(long id) {
        // Linear scan of every cached filter and its direct children. If several cached filters
        // list the same child, the result depends on HashMap iteration order.
        for (Filter filter : filtersMap.values())
            if (filter.filters != null)
                for (Filter child : filter.filters)
                    if (child.id == id) return filter;
        return null;
    }

    protected static Filter search(long id, String type) {
        Filter filter = get(id);
        // type must be non-null. Both callers pass a literal. A filter that is not cached or has
        // another type gives null.
        if (filter == null || !type.equals(filter.type)) return null;
        Filter parent = parent(id);
        // Example: child 12 of type "program" under cached parent 5, also "program", gives 5. If
        // the parent were "video", or absent, 12 itself is returned.
        return parent != null && type.equals(parent.type) ? parent : filter;
    }

    /**
     * The programme filter with id, or its parent when it is a child filter.
     */
    public static Filter searchParent(long id) {
        return search(id, "program");
    }

    public static Filter searchVideo(long id) {
        return search(id, "video");
    }

    public static void load(long id, final LoaderOn loader) {
        DataSource.call(new String[]{"filters", String.valueOf(id)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Filter filter;
                try {
                    filter = new Gson().fromJson(body, Filter.class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                if (filter == null) {
                    if (loader != null) loader.onError(404, new Message(new Message.Error("not found")));
                    return;
                }
                // Normalised before remember and before the loader, so callers can iterate
                // children without a null check.
                if (filter.filters == null) filter.filters = new Filter[0];
                remember(filter);
                if (loader != null) loader.onLoad(filter);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /**
     * A public filter (e.g. the promo packets); the same request as load.
     */
    public static void public_load_auth(int id, LoaderOn loader) {
        // The int id is widened to long. The request, the caching and the callbacks are exactly
        // those of load.
        load(id, loader);
    }
}
