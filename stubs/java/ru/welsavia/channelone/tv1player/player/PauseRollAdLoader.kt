/*
 * Stand-in for the pause-roll ad loader of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.player

import ru.valvoro.ctc_android_adsdk.AdViewer

// Kotlin, as the callers pass it where a suspend block is expected. Loads nothing.
internal class PauseRollAdLoader(ad: AdViewer) : suspend () -> Unit {
    override suspend fun invoke() {}
}
