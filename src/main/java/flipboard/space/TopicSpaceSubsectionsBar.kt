/*
 * Shows a topic's subsection links as a horizontal row of text chips and keeps the row's scroll
 * offset in a shared state object. setSubsections rebuilds the row and scrolls back to the saved
 * offset. Each later scroll writes into that same object, so a rebind that passes it restores the
 * position.
 */
package flipboard.space

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.ValidSectionLink
import flipboard.space.subsections.TopicSpaceSubsectionsBarState

/** Scrollable row of a topic's subsections; the current one is bold, a tap hands the link back. */
class TopicSpaceSubsectionsBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : HorizontalScrollView(context, attrs) {
    private val row = LinearLayout(context)
    private var state: TopicSpaceSubsectionsBarState? = null

    init {
        isHorizontalScrollBarEnabled = false
        addView(row)
    }

    fun setSubsections(
        links: List<ValidSectionLink>,
        currentRemoteId: String,
        barState: TopicSpaceSubsectionsBarState?,
        onLinkClick: (ValidSectionLink) -> Unit
    ) {
        state = barState
        // Every chip is rebuilt, so links never pile up across repeated calls.
        row.removeAllViews()
        val pad = (12 * resources.displayMetrics.density).toInt()
        links.forEach { link ->
            row.addView(TextView(context).apply {
                text = link.title
                setPadding(pad, pad / 2, pad, pad / 2)
                val current = link.remoteId == currentRemoteId
                isSelected = current
                setTypeface(typeface, if (current) Typeface.BOLD else Typeface.NORMAL)
                setOnClickListener { onLinkClick(link) }
            })
        }
        val restoreX = barState?.scrollX ?: 0
        // Posted because the rebuilt row has no width until the next layout, and an immediate
        // scroll would be clamped to zero.
        post { scrollTo(restoreX, 0) }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Writes to whichever state the last setSubsections call passed; with a null state,
        // nothing is kept.
        state?.scrollX = l
    }
}
