package flipboard.gui.board

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space
import flipboard.app.R
import core.util.ScreenUtil
import flipboard.gui.TopicTagView

/**
 * Constructed in code only, since there is no (Context, AttributeSet) constructor for XML
 * inflation.
 */
@SuppressLint("ViewConstructor")
class TopicTagsRow(context: Context, maxTopicsPerRow: Int)
    : LinearLayout(context) {
    private val horizontalPadding: Int
    private val spacing: Int
    /**
     * Screen width minus padding and spacers, e.g. 1080 - 2*32 - (3-1)*16 = 984. It uses the
     * screen width, not this view's measured width.
     */
    private val totalAvailableWidth: Int
    private val tagViews: List<TopicTagView>

    init {
        horizontalPadding = context.resources.getDimensionPixelSize(R.dimen.board_carousel_padding_default)
        spacing = context.resources.getDimensionPixelSize(R.dimen.board_carousel_item_padding)

        // At least one tag view is required, because TopicRowBuilder measures with the first one.
        if (maxTopicsPerRow < 1) {
            throw IllegalArgumentException("maxTopicsPerRow must be >= 1")
        }

        // Apply the padding
        setPadding(horizontalPadding, 0, horizontalPadding, 0)
        orientation = HORIZONTAL

        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Precreate the tag views
        tagViews = ArrayList<TopicTagView>().apply {
            // One tag view per slot, created up front.
            for (i in 0 until maxTopicsPerRow) {
                add(createTagView(this@TopicTagsRow))
            }
        }

        // Now add spaces & tag views
        for (i in 0 until maxTopicsPerRow) {
            // Spacers go only between tags, so n tags use n - 1 spacers.
            if (i > 0) {
                val spacer = Space(context)
                addView(spacer, spacing, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            addView(tagViews[i])
        }

        // Now that spacing is in, we can figure out the remaining line width for the tags
        totalAvailableWidth = ScreenUtil.getScreenWidth() - paddingLeft - paddingRight - (maxTopicsPerRow - 1) * spacing
    }

    /**
     * Creates a topic tag view
     */
    private fun createTagView(parent: ViewGroup): TopicTagView {
        return LayoutInflater.from(parent.context).inflate(R.layout.topic_tag_view, parent, false) as TopicTagView
    }

    fun getTopicTagViews(): List<TopicTagView> = tagViews

    /**
     * Returns the total available width if the tag views were to be packed side by side without spacing
     */
    fun getTotalAvailableWidthForTopicTagViews(): Int = totalAvailableWidth
}
