package ag.a24h.api.models.contents;

import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.Start;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataLongObject;
import ag.common.data.ResponseObject;
import ag.common.tools.TimeFunc;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

/**
 * A programme in the EPG of a channel (channels/<id>/schedule).
 */
public class ScheduleContent extends DataLongObject {
    private final static String TAG = ScheduleContent.class.getSimpleName();

    /**
     * Start, in seconds.
     */
    @SerializedName("timestamp")
    public long timestamp;

    /**
     * Length, in seconds.
     */
    @SerializedName("duration")
    public long duration;

    /**
     * Actual start of the broadcast (s) when it differs from timestamp, else 0.
     */
    @SerializedName("real_timestamp")
    public long realTimestamp;

    @SerializedName("channel_id")
    public long channel_id;

    @SerializedName("is_catchup_available")
    public boolean isCatchupAvailable = true;

    @SerializedName("content")
    public ScheduleContentContent content;

    @SerializedName("content_episode")
    public Content contentEpisode;

    /**
     * Set on the first programme of each day by ChannelList.scheduleContentAll.
     */
    public transient boolean newDay = false;

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(ScheduleContent scheduleContent);
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(ScheduleContent... scheduleContents);
    }

    protected static ScheduleContent scheduleContentCurrent = null;

    public static ScheduleContent getScheduleContentCurrent() {
        return scheduleContentCurrent;
    }

    public static void setScheduleContentCurrent(ScheduleContent scheduleContent) {
        scheduleContentCurrent = scheduleContent;
    }

    public static boolean isCurrent(ScheduleContent scheduleContent) {
        return scheduleContent != null && scheduleContentCurrent != null
                && scheduleContent.getId() == scheduleContentCurrent.getId()
                && scheduleContent.timestamp == scheduleContentCurrent.timestamp;
    }

    /**
     * Sets the channel id where missing and marks the first programme of each day.
     */
    public static void prepare(ScheduleContent[] list, long channelId) {
        int lastDay = -1;
        Calendar calendar = Calendar.getInstance();
        for (ScheduleContent sc : list) {
            if (sc.channel_id == 0) sc.channel_id = channelId;
            calendar.setTimeInMillis(sc.timestamp * 1000);
            int day = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
            sc.newDay = day != lastDay;
            lastDay = day;
        }
    }

    /**
     * End, in seconds.
     */
    public long etm() {
        return timestamp + duration;
    }

    public long startTime() {
        return realTimestamp > 0 ? realTimestamp : timestamp;
    }

    public long endTime() {
        return etm();
    }

    public long getDuration() {
        return duration;
    }

    public String name() {
        if (content != null && content.name != null) return content.name;
        if (contentEpisode != null && contentEpisode.name != null) return contentEpisode.name;
        return "";
    }

    public String humanDay() {
        return TimeFunc.dayHumanFormat().format(timestamp * 1000);
    }

    public boolean isLive() {
        long now = System.currentTimeMillis() / 1000;
        return timestamp <= now && now < etm();
    }

    /**
     * Playable now: on air, or in the past inside the archive of the channel with catch-up.
     */
    public boolean isAvailable() {
        long now = System.currentTimeMillis() / 1000;
        if (timestamp > now) return false;
        if (isLive()) return true;
        if (!isCatchupAvailable) return false;
        ChannelList channel = ChannelList.get(channel_id);
        return channel == null || !channel.NotAvailable(timestamp);
    }

    /**
     * The channel is available to the user (bought or free).
     */
    public boolean isAvailablePay() {
        ChannelList channel = ChannelList.get(channel_id);
        return channel != null && channel.access(0);
    }

    public boolean ageAccess() {
        int age = content != null ? content.age : 0;
        return age < 18 || !ParentalSettings.checkProgramAccess();
    }

    /**
     * Plays the programme: live when it is on air, else from its start in the archive.
     */
    public void startPlayBack(Start start) {
        ChannelList channel = ChannelList.get(channel_id);
        if (channel == null) {
            if (start != null) start.result(StartType.error);
            return;
        }
        if (!ageAccess()) {
            if (start != null) start.result(StartType.age);
            return;
        }
        channel.startPlayBack(isLive() ? 0 : timestamp, true, null, this, start);
    }
}
