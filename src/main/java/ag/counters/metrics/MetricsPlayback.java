package ag.counters.metrics;

import ag.counters.Metrics;

import android.util.Log;

import java.util.TreeMap;

/**
 * The playback being measured. A playback start (state "0" or "1") makes it current; the player
 * then reports its position (updateInner) and once a minute a heartbeat with state 2 goes out
 * with the parameters of the start.
 */
public class MetricsPlayback {
    private final static String TAG = MetricsPlayback.class.getSimpleName();

    /** Playback state sent by the heartbeats. */
    public final static int STATE_PLAYING = 2;
    private final static long HEARTBEAT = 60000L;

    private static MetricsPlayback current;

    private final TreeMap<String, String> params;
    private final String streamStat;
    private final long startPosition;
    private long position;
    private long lastSend;

    private MetricsPlayback(TreeMap<String, String> params, String streamStat, long position) {
        this.params = new TreeMap<>(params);
        this.streamStat = streamStat;
        this.startPosition = position;
        this.position = position;
        this.lastSend = System.currentTimeMillis();
    }

    public static MetricsPlayback getCurrent() {
        return current;
    }

    /**
     * A playback has started: it becomes the current one.
     */
    public static void addPlayback(TreeMap<String, String> params, String statId, long pos) {
        current = new MetricsPlayback(params, statId, pos);
        Log.i(TAG, "playback: " + statId + " position: " + pos);
    }

    /**
     * The position of the playback of the stream; a heartbeat goes out once a minute.
     */
    public static void updateInner(String url, long position) {
        MetricsPlayback playback = current;
        if (playback == null) return;
        if (url != null && playback.streamStat != null && !url.equals(playback.streamStat)) return;
        playback.position = position;
        long now = System.currentTimeMillis();
        if (now - playback.lastSend >= HEARTBEAT) {
            playback.lastSend = now;
            playback.params.put("ps", String.valueOf(position));
            Metrics.playbackStart(playback, STATE_PLAYING, position);
        }
    }

    private long param(String key) {
        String value = params.get(key);
        if (value == null) return 0;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public long getStartPosition() {
        return startPosition;
    }

    public TreeMap<String, String> getParams() {
        return params;
    }

    public String getStreamStat() {
        return streamStat;
    }

    public long getChannel() {
        return param("cn");
    }

    public long getPosition() {
        return position;
    }

    public long getProgram() {
        return param("cp");
    }

    public long getVideo() {
        return param("ct");
    }

    public long getEpisode() {
        return param("ep");
    }
}
