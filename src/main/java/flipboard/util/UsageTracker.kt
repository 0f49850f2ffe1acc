package flipboard.util

import android.util.Log
import flipboard.toolbox.usage.UsageEvent

/**
 * Submitted usage events. There is no analytics server: each event is written to the log (tag
 * "usage") as it is submitted, and the queue is dropped in batches as if sent.
 */
object UsageTracker {
    private const val BATCH = 20
    private val pending = ArrayList<UsageEvent>()

    @Synchronized
    fun track(event: UsageEvent, sendNow: Boolean) {
        Log.d("usage", event.toString())
        pending.add(event)
        if (sendNow || pending.size >= BATCH) pending.clear()
    }

    /** Drops the events not sent yet (e.g. after experiment overrides change). */
    @JvmStatic
    @Synchronized
    fun clear() = pending.clear()
}
