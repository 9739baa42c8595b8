/*
 * Stand-in for the VAST overlay tracking listener of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.valvoro.ctc_android_adsdk.adSettings;

public interface VastViewOverlayTrackingListener {
    void onPlay();

    void onClose();

    void onSkip();

    void goTo();

    void onBuffering(boolean isBuffered);

    void onTimeUpdate(int durationSec);

    void onExpanded();

    void onSizeChanged(double left, double top, double width, double height);
}
