/*
 * Stand-in for an action run at a point of the ad's timeline of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.valvoro.ctc_android_adsdk.view;

public interface TrackAction {
    /** Called with the position in seconds; false when the action is done. */
    boolean process(double positionSec);
}
