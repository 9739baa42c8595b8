/*
 * Stand-in for an error id for statistics of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.player.model;

public enum ErrorId {
    UNKNOWN
}
