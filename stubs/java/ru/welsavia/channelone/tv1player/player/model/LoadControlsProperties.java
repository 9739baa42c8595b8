/*
 * Stand-in for the buffering durations for the player's load control of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.player.model;

public class LoadControlsProperties {
    private final Integer minBufferMs;
    private final Integer maxBufferMs;
    private final Integer bufferForPlaybackMs;
    private final Integer bufferForPlaybackAfterRebufferMs;

    public LoadControlsProperties(Integer minBufferMs, Integer maxBufferMs, Integer bufferForPlaybackMs, Integer bufferForPlaybackAfterRebufferMs) {
        this.minBufferMs = minBufferMs;
        this.maxBufferMs = maxBufferMs;
        this.bufferForPlaybackMs = bufferForPlaybackMs;
        this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
    }

    public static LoadControlsProperties createNoPropertiesLoadControl() {
        return new LoadControlsProperties(null, null, null, null);
    }

    public int getMinBufferMs() {
        return minBufferMs == null ? 0 : minBufferMs;
    }

    public int getMaxBufferMs() {
        return maxBufferMs == null ? 0 : maxBufferMs;
    }

    public int getBufferForPlaybackMs() {
        return bufferForPlaybackMs == null ? 0 : bufferForPlaybackMs;
    }

    public int getBufferForPlaybackAfterRebufferMs() {
        return bufferForPlaybackAfterRebufferMs == null ? 0 : bufferForPlaybackAfterRebufferMs;
    }

    public boolean hasNoProperties() {
        return minBufferMs == null && maxBufferMs == null && bufferForPlaybackMs == null && bufferForPlaybackAfterRebufferMs == null;
    }

    /** All four set, each playback threshold at or below the min, the min at or below the max. */
    public boolean isValid() {
        return !hasNoProperties() && minBufferMs != null && maxBufferMs != null && bufferForPlaybackMs != null
                && bufferForPlaybackAfterRebufferMs != null && minBufferMs <= maxBufferMs
                && bufferForPlaybackMs <= minBufferMs && bufferForPlaybackAfterRebufferMs <= minBufferMs;
    }

    @Override
    public String toString() {
        return "LoadControlsProperties(" + minBufferMs + ", " + maxBufferMs + ", " + bufferForPlaybackMs + ", " + bufferForPlaybackAfterRebufferMs + ")";
    }
}
