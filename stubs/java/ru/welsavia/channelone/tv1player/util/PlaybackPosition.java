/*
 * Stand-in for a playback position (window index, position in ms) of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.util;

public class PlaybackPosition {
    private final int windowIndex;
    private final long positionMs;

    public PlaybackPosition(int windowIndex, long positionMs) {
        this.windowIndex = windowIndex;
        this.positionMs = positionMs;
    }

    public static PlaybackPosition getEmptyPlaybackPosition() {
        return new PlaybackPosition(0, 0L);
    }

    public int getWindowIndex() {
        return windowIndex;
    }

    public long getPositionMs() {
        return positionMs;
    }
}
