/*
 * Stand-in for the SDK's resource class R of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player;

/** The entries point at the same resources of src/main/res (the app's R). */
public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = ag.a24h.R.string.app_name;
        public static final int geo_block_message = ag.a24h.R.string.geo_block_message;
    }
}
