/*
 * Packet adds to the pay-card product the add-on packets that can be bought with it, and keeps a
 * shared static cache of every packet from the last list load. load fetches the whole list through
 * DataSource, parses it with Gson and replaces the cache. get(id) only searches that cache, so it
 * finds nothing until a load has succeeded. packetsOne fetches a single packet and hands it to its
 * loader without storing it. Every loader is optional, and each request ends in exactly one onLoad
 * or onError call.
 */
package ag.a24h.api.billing;

import ag.a24h.api.Message;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * A tariff packet (GET packets): a base tariff or an add-on, with the add-ons it allows.
 */
public class Packet extends PayProduct {

    /**
     * Add-on packets that can be bought with this one.
     */
    @SerializedName("available")
    public Packet[] available;

    /**
     * All packets, from the last load.
     */
    public static Packet[] packets = new Packet[0];

    /**
     * The packet cards are shown unfolded.
     */
    public static boolean isOpen = false;

    /**
     * Callback for packetsOne. Load uses Loader with the whole array instead.
     */
    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Packet packet);
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Packet[] packets);
    }

    /**
     * The period in words ("1 месяц").
     */
    public String getPeriodTime() {
        // A packet without a period gives an empty string rather than null.
        return periodHuman == null ? "" : periodHuman.timeString();
    }

    /**
     * Linear scan of the cached list. With duplicate ids the first match wins, and it returns null
     * before any load or when the id is absent.
     */
    public static Packet get(long id) {
        // The field is public and static, so code outside this class can set it to null. The check
        // keeps get from throwing in that case.
        if (packets != null)
            for (Packet packet : packets)
                if (packet.getId() == id) return packet;
        return null;
    }

    public static void load(final Loader loader) {
        // Path is the single segment "packets", with no query parameters.
        DataSource.call(new String[]{"packets"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Packet[] list;
                try {
                    list = new Gson().fromJson(body, Packet[].class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                // Gson gives null for an empty body. Storing an empty array keeps packets non-null
                // after any successful load, so get and callers can iterate it.
                packets = list == null ? new Packet[0] : list;
                if (loader != null) loader.onLoad(packets);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /**
     * GET packets/<id>.
     */
    public static void packetsOne(long id, final LoaderOne loader) {
        DataSource.call(new String[]{"packets", ag.common.data.DataLongObject.toUnsignedString(id)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Packet packet;
                try {
                    packet = new Gson().fromJson(body, Packet.class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                // A body that parses to null is turned into a 404 "not found" error, so the loader
                // never receives a null packet.
                if (packet == null) {
                    if (loader != null) loader.onError(404, new Message(new Message.Error("not found")));
                    return;
                }
                if (loader != null) loader.onLoad(packet);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }
}
