/*
 * Writes the library's messages to the Android debug log under one tag.
 */
package ru.ok.tracer.utils

import android.util.Log

object Logger {

    private const val TAG = "Tracer"

    fun d(msg: String) {
        Log.d(TAG, msg)
    }
}
