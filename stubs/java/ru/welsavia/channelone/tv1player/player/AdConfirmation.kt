/*
 * Stand-in for the confirmation asked before an ad opens its link of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.player

// Kotlin, as the callers use it as a value (an object).
internal object AdConfirmation
