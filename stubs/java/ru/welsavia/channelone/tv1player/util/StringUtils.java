/*
 * Stand-in for the string helpers of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.util;

import ru.welsavia.channelone.tv1player.player.model.VideoType;

public final class StringUtils {
    private StringUtils() {
    }

    /** Null for UNKNOWN: the type then comes from the URL. */
    public static String convertVideoTypeToExtension(VideoType videoType) {
        return null;
    }
}
