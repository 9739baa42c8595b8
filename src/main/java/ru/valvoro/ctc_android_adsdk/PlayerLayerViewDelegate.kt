/*
 * Callbacks a PlayerLayerView sends to its listener, each with the view as first argument;
 * playerPlayTimeDidChange receives current and total time in seconds.
 */
package ru.valvoro.ctc_android_adsdk

interface PlayerLayerViewDelegate {

    fun playerStateDidChanged(player: PlayerLayerView, state: PlayerState)

    fun playerIsPlaying(player: PlayerLayerView, isPlaying: Boolean)

    fun playerPlayTimeDidChange(player: PlayerLayerView, currentTime: Double, totalTime: Double)

    fun playerLoadedTimeDidChange(player: PlayerLayerView, loadedDuration: Double, totalDuration: Double)

    fun playerBitrateChanged(player: PlayerLayerView, oldBitrate: Double, newBitrate: Double)
}
