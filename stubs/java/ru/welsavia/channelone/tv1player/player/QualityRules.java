/*
 * Stand-in for the video quality rules (caps and manual choice) of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.player;

import java.util.List;

import android.util.Size;

import ru.welsavia.channelone.tv1player.entities.Quality;
import ru.welsavia.channelone.tv1player.entities.VideoProperties;

/** Auto quality only: select finds no manual track; no size cap; bitrate cap as last set. */
public class QualityRules {
    private int maxBitrate = Integer.MAX_VALUE;

    public void setMaxResolution(int height, int width) {
    }

    public void setForceCappingBitrate(Integer bitrate) {
    }

    public void setAestheteCappingBitrate(Integer bitrate) {
    }

    /** The initial bitrate caps auto quality; null leaves it uncapped. */
    public void setMaxBitrateForAutoQuality(Integer bitrate) {
        maxBitrate = bitrate == null ? Integer.MAX_VALUE : bitrate;
    }

    /** Null: no manual track for the quality (Auto). */
    public VideoProperties select(Quality quality, List<VideoProperties> available) {
        return null;
    }

    /** Null: no size cap. */
    public Size getMaxResolution() {
        return null;
    }

    public int getMaxBitrate() {
        return maxBitrate;
    }
}
