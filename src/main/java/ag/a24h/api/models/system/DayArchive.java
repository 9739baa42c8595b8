package ag.a24h.api.models.system;

import ag.a24h.api.models.Channel;
import ag.common.data.DataObject;

/**
 * One day of a channel's archive in the program guide. timestamp (epoch seconds) is a moment of
 * that day; EpgDayPresenter formats it into the day key for the schedule request, and checkDay is
 * the day key whose schedule the channel may already hold, which decides whether the loading
 * mark shows.
 */
public class DayArchive extends DataObject {

    public final Channel channel;
    public final String name;
    public final long timestamp;
    public final String checkDay;

    public DayArchive(Channel channel, String name, long timestamp, String checkDay) {
        this.channel = channel;
        this.name = name;
        this.timestamp = timestamp;
        this.checkDay = checkDay;
    }

    /**
     * Days are told apart by their timestamp.
     */
    @Override
    public long getId() {
        return timestamp;
    }

    @Override
    public String toString() {
        return name;
    }
}
