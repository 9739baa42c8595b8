package ag.a24h.tools;

import ag.a24h.api.Message;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.models.Subscription;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;

import android.util.Log;

import java.util.ArrayList;

/**
 * The main data of the start: the user, the subscriptions (tariffs) and the channel metadata,
 * and the questions about the tariffs the screens ask (the base tariff, its packet, the packets
 * on offer). The subscriptions are kept by Billing.
 */
public class DataMain extends DataLoader {
    private final static String TAG = DataMain.class.getSimpleName();

    public interface Loader extends DataLoader.Loader {
    }

    private static DataMain instance;
    private static boolean loading = false;
    /** Whether the channel metadata is loaded; when set, load() renews only user and tariffs. */
    private boolean metaData = false;

    public static DataMain instance() {
        if (instance == null) instance = new DataMain();
        return instance;
    }

    /**
     * True while a load runs; the start screens ignore the keys meanwhile.
     */
    public static boolean isLoading() {
        return loading;
    }

    @Override
    protected void initTasks() {
        Add(GlobalDataLoader.userTask().setTaskTypes(new TaskType[]{TaskType.v2}));
        Add(GlobalDataLoader.subscriptionsTask().setTaskTypes(new TaskType[]{TaskType.v2, TaskType.payment}));
        Add(GlobalDataLoader.channelsTask().setTaskTypes(new TaskType[]{TaskType.language}));
        Add(GlobalDataLoader.categoriesTask().setTaskTypes(new TaskType[]{TaskType.language}));
    }

    /**
     * false makes the next load() fetch the metadata again (after a language change).
     */
    public void setLoadMetaData(boolean loadMetaData) {
        this.metaData = loadMetaData;
    }

    public void load(final Loader loader) {
        loading = true;
        final boolean full = !metaData;
        Log.i(TAG, "load full:" + full);
        start(full ? TaskType.none : TaskType.v2, new DataLoader.Loader() {
            @Override
            public void onLoad() {
                loading = false;
                if (full) metaData = true;
                if (loader != null) loader.onLoad();
            }

            @Override
            public void onInfo(String message) {
                if (loader != null) loader.onInfo(message);
            }

            @Override
            public void onError(int code, Message message) {
                loading = false;
                if (loader != null) loader.onError(code, message);
            }
        });
    }

    // <editor-fold desc="tariffs">

    private static Subscription[] subscriptions() {
        Subscription[] list = Billing.getInstance().getSubscriptions();
        return list == null ? new Subscription[0] : list;
    }

    /**
     * The subscriptions to base tariffs.
     */
    public Subscription[] getBases() {
        ArrayList<Subscription> bases = new ArrayList<>();
        for (Subscription s : subscriptions()) {
            if (s != null && s.packet != null && s.packet.base) bases.add(s);
        }
        return bases.toArray(new Subscription[0]);
    }

    /**
     * The base tariff: the last base subscription, null without one.
     */
    public Subscription getBase() {
        Subscription[] bases = getBases();
        return bases.length == 0 ? null : bases[bases.length - 1];
    }

    /**
     * The full packet of the base tariff from the packet list, null when it isn't known.
     */
    public Packet getBasePacket() {
        return getBasePacket(getBase());
    }

    public Packet getBasePacket(Subscription subscription) {
        if (subscription == null || subscription.packet == null || Packet.packets == null) return null;
        long id = subscription.packet.getId();
        for (Packet p : Packet.packets) {
            if (p != null && p.getId() == id) return p;
        }
        return null;
    }

    /**
     * The subscription to the packet, active or not; null without one.
     */
    public Subscription Tariffs(int packetId) {
        for (Subscription s : subscriptions()) {
            if (s != null && s.packet != null && s.packet.getId() == packetId) return s;
        }
        return null;
    }

    /**
     * True when the packet is subscribed and renews.
     */
    public boolean isTariffs(int packetId) {
        Subscription s = Tariffs(packetId);
        return s != null && s.renew;
    }

    /**
     * The packets on offer: the add-ons of the base tariff, or the base tariffs when there is no
     * base yet.
     */
    public Packet[] getAvailablePackets() {
        Subscription base = getBase();
        if (base != null) {
            Packet packet = getBasePacket(base);
            if (packet != null && packet.available != null) return packet.available;
            if (base.packet != null && base.packet.available != null) return base.packet.available;
            return new Packet[0];
        }
        ArrayList<Packet> list = new ArrayList<>();
        if (Packet.packets != null) {
            for (Packet p : Packet.packets) {
                if (p != null && p.base) list.add(p);
            }
        }
        return list.toArray(new Packet[0]);
    }

    // </editor-fold>

    /**
     * A duration in seconds for the "continue from" texts: "1 ч 05 мин", "12 мин", "40 сек".
     */
    public static String getHumanMin(long seconds) {
        if (seconds < 0) seconds = 0;
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        if (h > 0) return String.format(java.util.Locale.ROOT, "%d ч %02d мин", h, m);
        if (m > 0) return m + " мин";
        return s + " сек";
    }
}
