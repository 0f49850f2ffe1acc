package flipboard.util

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * A named debug log. Messages go to logcat under [rootTag] (suffixed with the name for logs other
 * than [MAIN]); info/debug output only while [isEnabled], errors always.
 */
class LogMessage private constructor(val name: String) {
    @Volatile
    var isEnabled: Boolean = false

    private val tag get() = if (this === MAIN) rootTag else "$rootTag: $name"

    fun info(message: String, vararg args: Any?) {
        if (isEnabled) format(message, args).let { Log.i(tag, it); app.logging.LogManager.currentSink()?.logDebug("$tag: $it") }
    }

    fun error(message: String, vararg args: Any?) {
        format(message, args).let { Log.e(tag, it); app.logging.LogManager.currentSink()?.logError(IllegalStateException(it), "$tag: $it") }
    }

    private fun format(message: String, args: Array<out Any?>) = if (args.isEmpty()) message else String.format(message, *args)

    companion object {
        const val rootTag = "AppLog"
        private val logs = ConcurrentHashMap<String, LogMessage>()

        @JvmField
        val MAIN = LogMessage("main").apply { isEnabled = true }

        /** The log with this name, created (disabled) on first use. */
        @JvmStatic
        fun create(name: String): LogMessage = if (name == MAIN.name) MAIN else logs.getOrPut(name) { LogMessage(name) }

        @JvmStatic
        fun defaultLog(): LogMessage = MAIN
    }
}
