/*
 * Stand-in for the pre-roll ad view listener of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.player;

import ru.valvoro.ctc_android_adsdk.AdViewer;

/** Reacts to nothing: the SDK's view events do not happen in this build. */
class PreRollAdViewListener implements AdViewer.AdViewListener {
    PreRollAdViewListener(ModernValvoroTVPlayer player, AdViewer ad) {
    }
}
