/*
 * Stand-in for the mapper from an EPG ad entry to an AdObject of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.api.mappers

import ru.welsavia.channelone.tv1player.api.entries.AdEntry
import ru.welsavia.channelone.tv1player.api.model.AdObject

// Kotlin, as the callers use it as an extension function. An entry with a server URL maps to
// AdObject.Modern; one without maps to nothing.
fun AdEntry.toAdObject(): AdObject? = adServerUrl?.let { AdObject.Modern(it) }
