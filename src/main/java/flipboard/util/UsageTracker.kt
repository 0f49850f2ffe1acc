package flipboard.util

import android.util.Log
import flipboard.toolbox.usage.UsageEvent

/** Queue of submitted usage events. There is no analytics server: a flush writes them to the log. */
object UsageTracker {
    private const val BATCH = 20
    private val pending = ArrayList<UsageEvent>()

    @Synchronized
    fun track(event: UsageEvent, sendNow: Boolean) {
        pending.add(event)
        if (sendNow || pending.size >= BATCH) {
            pending.forEach { Log.d("usage", it.toString()) }
            pending.clear()
        }
    }

    /** Drops the events not sent yet (e.g. after experiment overrides change). */
    @JvmStatic
    @Synchronized
    fun clear() = pending.clear()
}
