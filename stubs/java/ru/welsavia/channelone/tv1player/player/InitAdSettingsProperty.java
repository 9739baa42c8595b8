/*
 * Stand-in for the player-side properties handed to the ad settings of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.player;

class InitAdSettingsProperty {
    InitAdSettingsProperty(ValvoroTVPlayer player) {
    }
}
