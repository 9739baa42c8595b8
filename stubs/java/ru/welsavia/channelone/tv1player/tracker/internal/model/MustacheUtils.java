/*
 * Stand-in for the mustache helpers of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.tracker.internal.model;

import java.util.concurrent.ThreadLocalRandom;

public final class MustacheUtils {
    private MustacheUtils() {
    }

    /** A random unsigned 32-bit value. */
    public static long getRandomU32Int() {
        return ThreadLocalRandom.current().nextLong(0x1_0000_0000L);
    }
}
