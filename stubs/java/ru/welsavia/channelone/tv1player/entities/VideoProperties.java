/*
 * Stand-in for the properties of a video track (height, width, bitrate) of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.entities;

public class VideoProperties {
    private final int height;
    private final int width;
    private final int bitrate;

    public VideoProperties(int height, int width, int bitrate) {
        this.height = height;
        this.width = width;
        this.bitrate = bitrate;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getBitrate() {
        return bitrate;
    }
}
