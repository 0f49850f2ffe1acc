/*
 * Reports one impression on the first activation and, when each active stretch ends, its elapsed
 * real time to the listener; repeating the current state changes nothing, so an active-to-inactive
 * switch always pairs with one prior start.
 */
package flipboard.util

import android.os.SystemClock

/** Turns active/inactive changes of an item into one impression and the time spent per visit. */
class VisibilityTracker(private val listener: VisibilityListener) {
    interface VisibilityListener {
        fun reportImpression()
        fun reportTimeSpent(timeSpent: Long)
    }

    private var impressionReported = false
    /**
     * -1 means inactive; otherwise it is the elapsedRealtime when the current visit began.
     */
    private var activeSince = -1L

    fun onActiveChanged(active: Boolean) {
        if (active && activeSince < 0) {
            activeSince = SystemClock.elapsedRealtime()
            if (!impressionReported) {
                impressionReported = true
                listener.reportImpression()
            }
        } else if (!active && activeSince >= 0) {
            listener.reportTimeSpent(SystemClock.elapsedRealtime() - activeSince)
            activeSince = -1L
        }
    }
}
