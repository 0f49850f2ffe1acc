package flipboard.util

import android.util.Log

/** Reports non-fatal errors. There is no crash-report service here, so they go to the error log. */
object ErrorReporter {
    @JvmStatic
    @JvmOverloads
    fun report(throwable: Throwable, message: String? = null) {
        Log.e("ErrorReporter", message ?: throwable.toString(), throwable)
    }
}
