package flipboard.util

import android.content.Context
import android.text.format.DateUtils
import java.util.Locale

object StringUtil {
    @JvmStatic
    fun isEmpty(text: String?): Boolean = text == null || text.isEmpty()

    /** A topic or section title as shown to the user: no leading '#', words capitalised. */
    @JvmStatic
    fun toDisplayText(title: String): String =
            title.trim().removePrefix("#").split(' ').joinToString(" ") { word ->
                word.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
            }

    /** A topic name as a hashtag: "#" followed by the words run together. */
    @JvmStatic
    fun formatAsTag(name: String): String = "#" + toDisplayText(name).replace(" ", "")

    /**
     * "5 minutes ago" style text for [time], given in seconds or milliseconds since the epoch;
     * [abbreviated] gives the short form ("5 min. ago").
     */
    @JvmStatic
    fun getRelativeTimeString(time: Long, context: Context, abbreviated: Boolean): String {
        val millis = if (time < 100_000_000_000L) time * 1000 else time
        val now = System.currentTimeMillis()
        val flags = if (abbreviated) DateUtils.FORMAT_ABBREV_RELATIVE else 0
        return DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.MINUTE_IN_MILLIS, flags).toString()
    }
}
