/*
 * States reported to the delegate; NotSetURL lasts until a prepared player reports another.
 */
package ru.valvoro.ctc_android_adsdk

enum class PlayerState {
    NotSetURL, ReadyToPlay, Buffering, BufferFinished, PlayedToTheEnd, Error
}
