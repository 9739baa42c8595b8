/*
 * Mirrors the user's per-channel access data parsed from JSON and keeps a process-wide cache of
 * it. load fetches the users/self/channel_list endpoint through DataSource, parses the reply with
 * Gson into an array, rebuilds the id map, stores the array and hands it to the Loader. Later
 * calls without update reuse the stored array, while get and getFavorites read only the id map, so
 * before the first successful load get returns null and getFavorites an empty array.
 */
package ag.a24h.api.v3;

import ag.a24h.api.Message;
import ag.a24h.api.models.system.property.Favorite;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class UsersChannel extends DataObject {
    private static final String TAG = UsersChannel.class.getSimpleName();

    public class StreamType extends DataObject {
        @SerializedName("type")
        public String type;

    }

    @SerializedName("id")
    public long id;

    @SerializedName("min_price")
    public float minPrice;

    @SerializedName("available_archived_days")
    public int availableArchivedDays;

    @SerializedName("is_available")
    public boolean isAvailable;
    @SerializedName("is_purchased")
    public boolean isPurchased;
    @SerializedName("is_hidden")
    public boolean isHidden;

    @SerializedName("is_4k")
    public boolean is4k;
    @SerializedName("is_hd")
    public boolean isHd;

    @SerializedName("stream_types")
    public UsersChannel.StreamType[] streamTypes;

    @SerializedName("access_error")
    public String accessError;
    @SerializedName("overlay_icon")
    public String overlayIcon;
    @SerializedName("favorite")
    public Favorite favorite;

    public long getId() {
        return id;
    }

    public Favorite getFavorite() {
        return favorite;
    }

    /**
     * True when any stream type is "valvoro". A null streamTypes array gives false.
     */
    public boolean isValvoro() {
        if (streamTypes != null)
            for (StreamType type : streamTypes) {
                if (type.type.equals("valvoro"))
                    return true;
            }
        return false;
    }

    /**
     * Last parsed array; non-null lets load answer from memory. It becomes null when a reply
     * parses to null, which makes the next load fetch again.
     */
    protected static UsersChannel[] arrayUserChannels;

    /**
     * Channel id to entry, rebuilt only from a non-null parse.
     */
    protected static HashMap<Long, UsersChannel> usersChannels = new HashMap<>();


    public static void load(Loader channelLoad){
        load(false, channelLoad);
    }
    public static UsersChannel get(long channel_id){
        return usersChannels.get(channel_id);
    }

    /**
     * Orders favorite channels by Favorite.priority through a TreeMap, ascending. Example:
     * priorities 3, 1 and 2 on channels 10, 20 and 30 give [20, 30, 10]. Channels sharing a
     * priority keep one id, whichever the HashMap iteration puts last.
     */
    public static Long[] getFavorites(){
        Map<Integer,Long > tree = new TreeMap<>();
        for(Map.Entry<Long, UsersChannel> entry : usersChannels.entrySet()) {
            UsersChannel channel = entry.getValue();
            Favorite fav = channel.getFavorite();
            if (fav != null){
                tree.put(fav.priority, channel.id);
            }
        }
        return tree.values().toArray(new Long[0]);
    }

    /**
     * Milliseconds timestamp of the last response, set before parsing, so a failed parse still
     * moves it.
     */
    public static long loadTime = 0;

    public static void load(boolean update, Loader channelLoad){
        // The cached array serves the request unless update is true; with no loader this branch
        // does nothing.
        if (arrayUserChannels != null && ! update) {
            if (channelLoad != null) {
                channelLoad.onLoad(arrayUserChannels);
            }
        }else {
            HashMap<String, String> params = new HashMap<>();
            DataSource.call(new String[]{"users", "self", "channel_list"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String data) {
                    UsersChannel[] channels = null;
                    loadTime = System.currentTimeMillis();
                    try {
                        Gson gson = new Gson();
                        channels = gson.fromJson(data, UsersChannel[].class);
                    }catch (JsonSyntaxException | NullPointerException e){
                        RuntimeException finalE = e;
                        if (channelLoad != null) {
                            Message message = new Message(new Message.Error(finalE.getMessage()));
                            channelLoad.onError(-1, message);
                        }
                        return;
                    }
                    // Gson yields null for an empty reply; then the map keeps its old entries
                    // while the array below becomes null.
                    if (channels != null){
                        usersChannels.clear();
                        for (UsersChannel usersChannel: channels) {
                            // Logging only; the entry is stored below whether or not ChannelList
                            // knows it.
                            if (ChannelList.get(usersChannel.id) != null &&  usersChannel.getFavorite() != null){
                                ChannelList channel = ChannelList.get(usersChannel.id);
                                if (channel != null){
                                    Log.i(TAG, "usersChannel id:" + usersChannel.id + " name: " + channel.name);
                                }
                            }
                            usersChannels.put(usersChannel.getId(), usersChannel);
                        }
                    }
                    arrayUserChannels = channels;
                    if (channelLoad != null) {
                        channelLoad.onLoad(channels);
                    }
                }

                @Override
                public void onError(int code, Message msg) {
                    if (channelLoad != null) {
                        channelLoad.onError(code, msg );
                    }
                }
            }, params, true);
        }
    }

    /**
     * Loader and LoaderOne only fix the item type to UsersChannel for the shared callback bases.
     */
    public static class Loader extends ResponseObject.LoaderList<UsersChannel>{

    }

    public static class LoaderOne extends ResponseObject.LoaderOneItem<UsersChannel>{

    }
}
