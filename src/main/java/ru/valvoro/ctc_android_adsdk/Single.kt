/*
 * Awaits deferred values in order and returns the first one that fails condition, or the last one
 * if all pass; an empty iterator gives null.
 */
package ru.valvoro.ctc_android_adsdk

import kotlinx.coroutines.Deferred

suspend fun <U> single(iterator: Iterator<Deferred<U>>, condition: suspend (U) -> Boolean) : U? {
    if (iterator.hasNext()) {
        return iterator.next()?.await()?.let {
            if (condition(it)) {
                // E.g. pass, pass, fail returns the third value; pass, pass, end returns the
                // second.
                single(iterator, condition) ?: it
            } else {
                it
            }
        }
    }
    return null
}
