/*
 * Stand-in for a mid-roll ad bound to the time left in its slot of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.player;

import ru.valvoro.ctc_android_adsdk.AdViewer;

/** Shows nothing: createTimer returns at once. */
class MidRollTimedAd {
    MidRollTimedAd(ModernValvoroTVPlayer player, AdViewer ad, long freeTimeForAdSec, long startMidRollSlotTime) {
    }

    void createTimer() {
    }
}
