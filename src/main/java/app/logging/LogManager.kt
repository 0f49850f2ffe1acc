package app.logging

object LogManager {
    interface LogSink {
        fun logError(throwable: Throwable, message: String)
        fun logDebug(message: String)
    }

    /**
     * Volatile so every thread sees the latest sink; null means none.
     */
    @Volatile private var sink: LogSink? = null

    fun currentSink(): LogSink? = sink

    /** Where the app's log lines go besides logcat (e.g. a crash reporter); null for none. */
    fun setSink(newSink: LogSink?) {
        sink = newSink
    }
}
