/*
 * Keeps the channel categories from the server in a static cache, together with a selected current
 * category, and maps each category's channel ids onto ChannelList objects. load parses the JSON
 * with Gson, replaces the cache and then calls the loader. getChannels and the lookups built on it
 * read ChannelList's own static catalog, so they return only channels that catalog already holds,
 * and none before ChannelList has loaded. getCurrentChannelList picks which channel list goes with
 * a given channel.
 */
package ag.a24h.api.v3;

import ag.a24h.api.Message;
import ag.a24h.api.models.system.ImageScale;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel category from GET categories; its channels are ids resolved through ChannelList.
 */
public class CategoryList extends DataObject {
    private final static String TAG = CategoryList.class.getSimpleName();

    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("image")
    public ImageScale imageScale;
    @SerializedName("channels")
    public long[] channels;
    /**
     * The "all channels" category.
     */
    @SerializedName("is_all")
    public boolean isAll;

    @Override
    public long getId() {
        return id;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(CategoryList[] categories);
    }

    /**
     * Null until the first successful load; getCategories turns that into an empty array.
     */
    protected static CategoryList[] categories = null;
    protected static CategoryList current = null;

    public static CategoryList getCurrent() {
        return current;
    }

    public static void setCurrent(CategoryList category) {
        current = category;
    }

    public static CategoryList[] getCategories() {
        // Returns a new empty array while unloaded; once loaded, the cached array itself is
        // returned, so writing into it changes the cache.
        return categories == null ? new CategoryList[0] : categories;
    }

    public static void load(final Loader loader) {
        DataSource.call(new String[]{"categories"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                CategoryList[] list;
                try {
                    list = new Gson().fromJson(body, CategoryList[].class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    // A parse failure reports code -1 and leaves the previously cached categories
                    // in place.
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                // A body of JSON null parses to null and is treated as an empty list.
                if (list == null) list = new CategoryList[0];
                categories = list;
                // The loader gets the same array that was just cached.
                if (loader != null) loader.onLoad(list);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /**
     * The known channels of the category, in its order; the whole list for "all".
     */
    public ChannelList[] getChannels() {
        // The "all" flag wins over any channel ids; a normal category with no ids yields an empty
        // array.
        if (isAll || channels == null) {
            if (isAll) return ChannelList.getAllChannelList();
            return new ChannelList[0];
        }
        List<ChannelList> list = new ArrayList<>();
        for (long channelId : channels) {
            ChannelList channel = ChannelList.get(channelId);
            // Ids the ChannelList catalog does not hold are skipped, so the result can be shorter
            // than channels.
            if (channel != null) list.add(channel);
        }
        return list.toArray(new ChannelList[0]);
    }

    public boolean isAllChannels() {
        return isAll;
    }

    public boolean contains(ChannelList channel) {
        if (channel == null) return false;
        // Matches by id and rebuilds the channel array on each call, so the cost grows with the
        // size of the category.
        for (ChannelList ch : getChannels())
            if (ch.getId() == channel.getId()) return true;
        return false;
    }

    /**
     * Channels of the current category when it holds the channel, else of the first category that
     * does, else all channels.
     */
    public static ChannelList[] getCurrentChannelList(ChannelList channel) {
        // With a null channel, any current category is taken without checking its contents.
        if (current != null && (channel == null || current.contains(channel)))
            return current.getChannels();
        for (CategoryList category : getCategories())
            if (!category.isAll && category.contains(channel)) return category.getChannels();
        return ChannelList.getAllChannelList();
    }

    public void image(ImageView imageView, int w, int h) {
        if (imageView == null) return;
        // No image gives "", which clears the view below.
        String url = imageScale == null ? "" : imageScale.getUrl(w, h);
        if (url == null || url.isEmpty()) {
            imageView.setImageDrawable(null);
            return;
        }
        try {
            Glide.with(imageView.getContext()).load(url).into(imageView);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
