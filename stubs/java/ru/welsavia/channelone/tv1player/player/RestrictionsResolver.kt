/*
 * Stand-in for the broadcast restrictions (blackout) observer of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.player.model.PlayerDataSource

// Kotlin, as the callers build it with named arguments. Observes nothing: no restriction ever
// starts.
internal class RestrictionsResolver(
    restrictionsListener: RestrictionsListener,
    restrictionsRefreshPeriod: Long,
    restrictionsRepository: PlayerDataSource.RestrictionsRepository?,
    geoData: PlayerDataSource.GeoInfo,
) {
    fun startObserveRestrictions() {}

    fun stopObserveRestrictions() {}

    fun setStreamTimeStamp(timestamp: Long) {}
}
