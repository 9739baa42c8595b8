/*
 * Stand-in for the time helpers of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.util

import java.util.Date

// Kotlin, as a caller passes a block that calls suspend functions to measureTimeInSec.
object TimeUtils {
    /** Now; a Date is an instant, so UTC needs no conversion. */
    fun getUTCdatetimeAsDate(): Date = Date()

    /** Runs the block; the whole seconds it took. */
    inline fun measureTimeInSec(block: () -> Unit): Long {
        val start = System.currentTimeMillis()
        block()
        return (System.currentTimeMillis() - start) / 1000
    }
}
