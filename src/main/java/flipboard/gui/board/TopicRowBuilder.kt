/*
 * Packs topics into rows of tags that fit the screen width. A TopicTagsRow is built only so its
 * first tag view can measure titles and its available width can limit each row. getRows returns
 * nothing, a single spacer row while loading, or the rows built so far. Each addTopics call
 * appends rows without clearing earlier ones.
 */
package flipboard.gui.board

import android.content.Context
import android.view.View
import flipboard.gui.TopicTagView
import flipboard.gui.extensions.ViewWidthMeasurer
import flipboard.model.TopicInfo

class TopicRowBuilder(context: Context, private val maxTopicsPerRow: Int) {
    private val rowContainer = TopicTagsRow(context, maxTopicsPerRow)
    /**
     * TopicTagsRow throws when maxTopicsPerRow is below 1, so index 0 always exists.
     */
    private val measuringTagView: TopicTagView = rowContainer.getTopicTagViews()[0]

    enum class DisplayState {
        TOPICS_LIST, LOADING, HIDE_ALL
    }

    sealed class TopicRow(val rowType: Int) {
        class TopicTagRow(maxTopics: Int) : TopicRow(0) {
            val topics = ArrayList<TopicInfo>(maxTopics)
            var width = 0
        }

        class SpacerRow : TopicRow(1)
    }

    /**
     * The single spacer stands in for content while loading.
     */
    private val loadingItems = listOf(TopicRow.SpacerRow())
    private val topicRows = ArrayList<TopicRow>()

    private var state = DisplayState.TOPICS_LIST

    fun getRows(): List<TopicRow> = when (state) {
        DisplayState.HIDE_ALL -> emptyList()
        DisplayState.LOADING -> loadingItems
        else -> topicRows
    }

    fun setState(newState: DisplayState) {
        // No listener is notified; the caller must refresh whatever reads getRows.
        state = newState
    }

    fun addTopics(topics: List<TopicInfo>) {
        val topicsMutable = topics.toMutableList()
        // The loop ends because each pass removes at least one topic: the first one either fits an
        // empty row or is too wide and is dropped.
        while (topicsMutable.isNotEmpty()) {
            val row = fillRow(topicsMutable)
            // A pass that only dropped topics too wide for any row leaves no row to show.
            if (row.topics.isNotEmpty()) topicRows.add(row)
        }
    }

    /**
     * Greedy packing with no width cache. With 600 available, a maximum of 3, and widths 250, 250,
     * 200, the first two fill 500; adding 200 would make 700, so the row stops and the third topic
     * starts the next row.
     */
    private fun fillRow(topicsMutable: MutableList<TopicInfo>): TopicRow.TopicTagRow {
        val row = TopicRow.TopicTagRow(maxTopicsPerRow)
        val topicsToRemove = mutableListOf<TopicInfo>()
        for (topicInfo in topicsMutable) {
            if (row.topics.size < maxTopicsPerRow) {
                val title = topicInfo.title
                measuringTagView.setTopicText(title)
                measuringTagView.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), // don't constrain width
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                val width = ViewWidthMeasurer.measuredWidth(measuringTagView)
                // The limit is screen width minus padding and the spacers between tags.
                if (width > rowContainer.getTotalAvailableWidthForTopicTagViews()) {
                    // if by itself, it is larger than our row, skip it and move to the next one
                    topicsToRemove.add(topicInfo)
                } else {
                    val proposedTotal = row.width + width
                    if (proposedTotal <= rowContainer.getTotalAvailableWidthForTopicTagViews()) {
                        row.topics.add(topicInfo)
                        row.width = proposedTotal
                        topicsToRemove.add(topicInfo)
                    } else {
                        // no room for this one, we can finish this row
                        break
                    }
                }
            } else {
                // The row already holds maxTopicsPerRow topics.
                break
            }
        }
        // Removal waits until the loop ends because changing the list while iterating it would
        // throw ConcurrentModificationException.
        topicsMutable.removeAll(topicsToRemove)
        return row
    }
}
