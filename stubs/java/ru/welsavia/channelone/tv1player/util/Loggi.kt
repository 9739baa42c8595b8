/*
 * Stand-in for the SDK logger of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.util

import android.util.Log

// Kotlin, as a caller names the argument (Loggi.w(message = ...)). Writes to android.util.Log.
object Loggi {
    private const val TAG = "Loggi"

    fun d(message: String?) { Log.d(TAG, message.toString()) }
    fun d(tag: String, message: String?) { Log.d(tag, message.toString()) }
    fun i(message: String?) { Log.i(TAG, message.toString()) }
    fun w(message: String?) { Log.w(TAG, message.toString()) }
    fun w(tag: String, message: String?) { Log.w(tag, message.toString()) }
    fun e(tag: String, message: String?) { Log.e(tag, message.toString()) }
    fun e(tag: String, error: Throwable?) { Log.e(tag, error.toString(), error) }
}
