// Stand-in for Firebase Performance (not served): a timed trace with string attributes, logged on stop.
package com.google.firebase.perf.metrics

import android.util.Log

class Trace(val name: String) {
    private val attributes = LinkedHashMap<String, String>()
    private var startNanos = 0L
    /** Duration in milliseconds once stopped, else -1. */
    var durationMillis = -1L
        private set

    fun start() {
        startNanos = System.nanoTime()
        durationMillis = -1L
    }

    fun stop() {
        if (startNanos == 0L || durationMillis >= 0) return
        durationMillis = (System.nanoTime() - startNanos) / 1_000_000
        Log.d("Trace", "$name took $durationMillis ms $attributes")
    }

    fun putAttribute(key: String, value: String) { attributes[key] = value }
}
