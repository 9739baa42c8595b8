/*
 * One entry of the older EPG, with start and length in seconds and the programme and episode it
 * shows. program fetches all broadcasts of a programme as a plain array. The availability checks
 * compare the entry with the device clock in seconds and, for finished entries, with the archive
 * of its channel in ChannelList. playBack hands the entry to that channel's player. Both the
 * availability checks and playBack need the channel to be known to ChannelList.
 */
package ag.a24h.api.models;

import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * A programme of the older EPG.
 */
public class Schedule extends DataObject {

    /**
     * Boxed, so it can be null. getId then returns 0, while getStrId gives the text "null".
     */
    @SerializedName("id")
    public Long id;
    @SerializedName("channel_id")
    public long channel_id;
    /**
     * Start, in seconds.
     */
    @SerializedName("timestamp")
    public long timestamp;
    @SerializedName("real_timestamp")
    public long realTimestamp;
    /**
     * Length, in seconds.
     */
    @SerializedName("duration")
    public long duration;
    @SerializedName("age")
    public int age;
    @SerializedName("program")
    public Program program;
    @SerializedName("episode")
    public Episode episode;

    public static class Episode extends DataObject {
        @SerializedName("id")
        public long id;
        @SerializedName("name")
        public String name;

        @Override
        public long getId() {
            return id;
        }
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Schedule[] schedules);
    }

    /**
     * The broadcasts of a programme (GET programs/<id>/schedules).
     */
    public static void program(long programId, final Loader loader) {
        // Unlike the other loaders in this package, the loader here must be non-null, since every
        // callback calls it directly.
        DataSource.call(new String[]{"programs", String.valueOf(programId), "schedules"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Schedule[] schedules;
                try {
                    schedules = new Gson().fromJson(body, Schedule[].class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                loader.onLoad(schedules == null ? new Schedule[0] : schedules);
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, null);
    }

    @Override
    public long getId() {
        return id == null ? 0 : id;
    }

    public String getStrId() {
        return String.valueOf(id);
    }

    /**
     * End time in seconds. For example, timestamp 1000 and duration 600 give 1600.
     */
    public long etm() {
        return timestamp + duration;
    }

    /**
     * Has started (on air or over).
     */
    public boolean isAvailableReal() {
        // The clock is converted from milliseconds to seconds so it can be compared with
        // timestamp.
        return timestamp <= System.currentTimeMillis() / 1000;
    }

    /**
     * Playable: started and, when over, still in the archive of the channel.
     */
    public boolean isAvailable() {
        if (!isAvailableReal()) return false;
        long now = System.currentTimeMillis() / 1000;
        // Still on air, so it is playable without any archive check.
        if (etm() > now) return true;
        ChannelList channel = ChannelList.get(channel_id);
        // Finished entries need their channel loaded in ChannelList and an archive that still
        // covers the start time. An unknown channel gives false.
        return channel != null && !channel.NotAvailable(timestamp);
    }

    public String getImage(String ar) {
        return program == null ? "" : program.getImageAr(ar);
    }

    /**
     * Plays the programme on its channel (live when on air) and runs onStart when it plays.
     */
    public void playBack(Runnable onStart) {
        ChannelList channel = ChannelList.get(channel_id);
        if (channel == null) return;
        // Plays live when the end lies in the future, otherwise from the archive at the entry's
        // start.
        boolean live = etm() > System.currentTimeMillis() / 1000;
        channel.playBack(timestamp, live, null, (ScheduleContent) null, onStart);
    }
}
