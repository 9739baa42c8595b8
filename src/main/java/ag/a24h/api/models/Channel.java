/*
 * Older channel model built either from JSON or from a v3 ChannelList through fromChannelList. It
 * carries static playback flags shared by the whole app. Each instance keeps its own per-day cache
 * of older EPG schedules. scheduleList answers from that cache or fetches and stores the day.
 * Access and favourite checks delegate to the user's channel list in UsersChannel, and
 * accessMessage chooses between the no-archive and no-access texts.
 */
package ag.a24h.api.models;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.UsersChannel;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * The older channel model, kept for the older screens and the live playback flags.
 */
public class Channel extends DataObject {

    @SerializedName("id")
    public long id;
    @SerializedName("num")
    public int num;
    @SerializedName("name")
    public String name;
    @SerializedName("icon")
    public String icon;
    @SerializedName("icon_light")
    public String iconLight;
    @SerializedName("icon_dark")
    public String iconDark;

    /**
     * The channel now playing (mirrors ChannelList.getCurrent()).
     */
    public static Channel current = null;
    /**
     * Live (not archive) playback.
     */
    public static boolean bPlaybackLive = true;
    /**
     * Set when a channel start was requested, cleared once the player runs.
     */
    public static boolean startingPlayback = false;

    @Override
    public long getId() {
        return id;
    }

    /**
     * Schedules already loaded, by day key (TimeFunc.sysDayFormat).
     */
    protected transient HashMap<String, Schedule[]> schedules = new HashMap<>();

    /**
     * True only for a day whose schedule has already been loaded successfully. Failed loads never
     * add a key.
     */
    public boolean exist(String day) {
        return schedules != null && day != null && schedules.containsKey(day);
    }

    /**
     * The older EPG of one day: GET channels/<id>/schedule?date=<day>, kept per day.
     */
    public void scheduleList(final String day, final Schedule.Loader loader) {
        // Recreates the map if it is null, so the lookup and the later put never throw.
        if (schedules == null) schedules = new HashMap<>();
        // A cached day is answered synchronously with no request. The loader may therefore be
        // called before scheduleList returns.
        if (schedules.containsKey(day)) {
            if (loader != null) loader.onLoad(schedules.get(day));
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("date", day);
        // Request is channels/<id>/schedule with the day as the "date" query parameter.
        DataSource.call(new String[]{"channels", String.valueOf(id), "schedule"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Schedule[] list;
                try {
                    list = new Gson().fromJson(body, Schedule[].class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                if (list == null) list = new Schedule[0];
                for (Schedule schedule : list)
                    if (schedule.channel_id == 0) schedule.channel_id = id;
                // Only successfully parsed days are stored. Two calls for the same uncached day
                // both send a request, and the later response overwrites the earlier one.
                schedules.put(day, list);
                if (loader != null) loader.onLoad(list);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, params);
    }

    /**
     * Without a cover, all three icon fields stay null, and getLight and getDark then also return
     * null.
     */
    public static Channel fromChannelList(ChannelList channelList) {
        Channel channel = new Channel();
        channel.id = channelList.id;
        channel.num = channelList.num;
        channel.name = channelList.name;
        if (channelList.cover != null) {
            channel.iconLight = channelList.cover.light_bg;
            channel.iconDark = channelList.cover.dark_bg;
            channel.icon = channelList.cover.color_bg;
        }
        return channel;
    }

    /**
     * Falls back to the plain icon when no light variant is set. getDark does the same for the
     * dark variant.
     */
    public String getLight() {
        return iconLight != null ? iconLight : icon;
    }

    public String getDark() {
        return iconDark != null ? iconDark : icon;
    }

    /**
     * Available to the user (bought or free), from the user's channel list.
     */
    public boolean access() {
        UsersChannel usersChannel = UsersChannel.get(id);
        // False when the channel is not in the user's channel list.
        return usersChannel != null && usersChannel.isAvailable;
    }

    public static boolean isFav(Channel channel) {
        if (channel == null) return false;
        UsersChannel usersChannel = UsersChannel.get(channel.id);
        // A channel counts as a favourite when the user's entry has a non-null favourite record.
        return usersChannel != null && usersChannel.getFavorite() != null;
    }

    /**
     * Tells the user why the channel (or its archive at timestamp) cannot be played.
     */
    public static void accessMessage(int channelId, long timestamp) {
        ChannelList channel = ChannelList.get(channelId);
        // An accessible channel (access(0)) with a non-zero timestamp means the archive is
        // missing, so the no-archive text is chosen. A live request (timestamp 0), a channel
        // without access or an unknown id all give the no-access text.
        int text = (channel != null && channel.access(0) && timestamp != 0)
                ? R.string.channel_no_archive : R.string.channel_no_access;
        GlobalVar.GlobalVars().error(new Message(new Message.Error(WinTools.getString(text))), 4);
    }
}
