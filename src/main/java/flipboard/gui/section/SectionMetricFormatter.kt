package flipboard.gui.section

import android.content.Context
import flipboard.app.R
import java.util.Locale

/** Turns a metric value such as a follower count into short text: "950", "12.3K", "4.1M". */
object SectionMetricFormatter {
    fun format(context: Context, value: String): String {
        val count = value.trim().toLongOrNull() ?: return value
        val short = when {
            count >= 1_000_000 -> String.format(Locale.getDefault(), "%.1fM", count / 1_000_000.0)
            count >= 1_000 -> String.format(Locale.getDefault(), "%.1fK", count / 1_000.0)
            else -> count.toString()
        }.replace(Regex("[.,]0(?=[KM])"), "")
        return context.getString(R.string.section_metric_followers_format, short)
    }
}
