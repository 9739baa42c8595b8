/*
 * Stand-in for the DRM helpers of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.util;

import java.util.UUID;

import com.google.android.exoplayer2.util.Util;

public final class DrmUtils {
    private DrmUtils() {
    }

    /** "widevine", "playready", "clearkey" or a UUID string, as ExoPlayer reads it. */
    public static UUID getDrmUuid(String drmScheme) {
        UUID uuid = Util.getDrmUuid(drmScheme);
        if (uuid == null) throw new IllegalArgumentException("Unsupported DRM scheme: " + drmScheme);
        return uuid;
    }
}
