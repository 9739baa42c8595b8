/*
 * Stand-in for the overlay drawn over a VAST ad of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.valvoro.ctc_android_adsdk.adSettings;

public class VastViewOverlay {
}
