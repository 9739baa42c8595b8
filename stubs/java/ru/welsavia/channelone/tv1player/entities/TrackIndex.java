/*
 * Stand-in for the position of a video track (group, track, bitrate) of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.entities;

public class TrackIndex {
    private final int groupIndex;
    private final int trackIndex;
    private final int bitrate;

    public TrackIndex(int groupIndex, int trackIndex, int bitrate) {
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
        this.bitrate = bitrate;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public boolean isGroupFound() {
        return groupIndex >= 0;
    }

    public boolean isTrackFound() {
        return trackIndex >= 0;
    }

    public int getBitrateKbs() {
        return bitrate / 1000;
    }
}
