/*
 * Passes each warning and its tag straight to Android's Log.w.
 */
package io.github.quaralor.playondlna

import android.util.Log

object AppLog {
    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }
}
