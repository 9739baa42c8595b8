/*
 * Stand-in for the description of the stream to play of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.player.model

// Kotlin, as the callers build it with named arguments.
data class SourceInfo(
    val videoType: VideoType,
    val videoUrl: StreamUrl,
    val timestampDelta: Long,
    val timeZoneDelta: Long,
    val type: Int,
    val initialBitrate: Int? = null,
)
