/*
 * Stand-in for a player error (code, message) of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.entities;

public class PlayerError {
    public PlayerError(int code, String message) {
    }
}
