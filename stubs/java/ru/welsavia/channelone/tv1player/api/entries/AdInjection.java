/*
 * Stand-in for one ad injection window of the schedule of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.api.entries;

public class AdInjection {
    private final long startTimestampMs;
    private final long durationMs;

    public AdInjection(long startTimestampMs, long durationMs) {
        this.startTimestampMs = startTimestampMs;
        this.durationMs = durationMs;
    }

    public long getStartTimestampMs() {
        return startTimestampMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public long getEndTimestampMs() {
        return startTimestampMs + durationMs;
    }

    /** True when the timestamp falls inside [start, end). */
    public boolean hasTime(long timestampMs) {
        return timestampMs >= startTimestampMs && timestampMs < getEndTimestampMs();
    }
}
