/*
 * Stand-in for the player's lifecycle behaviour of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.player

// Kotlin, as implementers override fullScreenState and seekState as properties.
interface ValvoroTvPlayerLifecycleBehaviour {
    val fullScreenState: Boolean
    val seekState: Boolean

    fun resume()
    fun pause()
    fun stop()
    fun hidePlayer(isPlayingInBackground: Boolean)
    fun resumeFromBackground(isPlayingInBackground: Boolean)
    fun setIsInPictureOnPicture(isInPictureOnPicture: Boolean)
    fun setHiddenState(isHidden: Boolean)
}
