/*
 * Stand-in for a stream URL (raw, complete) of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.player.model;

public class StreamUrl {
    private final String raw;

    public StreamUrl(String raw) {
        this.raw = raw;
    }

    public String getRaw() {
        return raw;
    }

    /** The URL to play; the raw one here. */
    public String getComplete() {
        return raw;
    }
}
