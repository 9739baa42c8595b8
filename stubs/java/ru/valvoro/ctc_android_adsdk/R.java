/*
 * Stand-in for the ad SDK's resource class R of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.valvoro.ctc_android_adsdk;

/** The entries point at the same resources of src/main/res (the app's R). */
public final class R {
    private R() {}

    public static final class layout {
        public static final int view_player_layer_v = ag.a24h.R.layout.view_player_layer_v;
    }

    public static final class id {
        public static final int playerViewV = ag.a24h.R.id.playerViewV;
    }

    public static final class string {
        public static final int app_name = ag.a24h.R.string.app_name;
    }
}
