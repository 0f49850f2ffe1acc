// Stand-in for Firebase Performance (not served): starts named traces; results only go to the log.
package com.google.firebase.perf

import com.google.firebase.perf.metrics.Trace

object FirebasePerformance {
    @JvmStatic
    fun startTrace(name: String): Trace = Trace(name).apply { start() }
}
