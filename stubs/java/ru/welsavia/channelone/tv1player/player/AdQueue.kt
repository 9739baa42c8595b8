/*
 * Stand-in for the preloading of the next queued ad of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.player

import java.util.Queue
import ru.valvoro.ctc_android_adsdk.AdViewer
import ru.valvoro.interfaces.AdView
import ru.welsavia.channelone.tv1player.player.model.AdType

// Kotlin, as the callers use it as an extension function. Preloads nothing.
internal fun Queue<AdViewer>.loadNextAd(
    ad: AdViewer,
    view: AdView,
    adQueue: Queue<AdViewer>,
    player: ModernValvoroTVPlayer,
    adType: AdType,
) {
}
