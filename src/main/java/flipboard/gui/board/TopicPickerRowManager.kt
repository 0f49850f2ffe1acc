/*
 * Packs TopicInfo items into rows limited by width for an adapter, and tracks which topics are
 * selected. addTopics drops incoming topics whose remoteid is already known, tops up the last row,
 * then appends new rows of up to four topics. It notifies the adapter only while the original list
 * is showing. showSearchResults builds rows of one topic each in a separate list. Topics toggled
 * on during a search are later moved to the front by showOriginalList, which then rebuilds every
 * row. Widths come from measuring one TopicTagView that is never attached, and they are cached by
 * title.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.TopicTagView
import flipboard.gui.extensions.ViewWidthMeasurer
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager

class TopicPickerRowManager(
        private val adapter: TopicPickerCloud.TopicCloudAdapter,
        topicPickerWidth: Int,
        topicTagsRowLayout: Int,
        topicPickerGridItemLayout: Int) {

    interface TopicRowItem {
        fun getType(): Int
    }

    class TopicRowItemImpl : TopicRowItem {
        val topics = ArrayList<TopicInfo>(4)
        /**
         * Sum of the measured tag widths in this row, with no spacing added between them.
         */
        var width = 0

        override fun getType(): Int {
            return 0
        }

    }

    class TitleRowItem : TopicRowItem {
        override fun getType(): Int {
            return 1
        }

        var title: String? = null
    }

    /**
     * Every known topic in display order, unique by remoteid. Rows are rebuilt from this list.
     */
    private val originalTopics = ArrayList<TopicInfo>()
    /**
     * Selected topics keyed by remoteid. getSelectedTopics hands out this same map.
     */
    private val selectedTopics = HashMap<String, TopicInfo>()

    private val displayItems = ArrayList<TopicRowItem>()
    private val topicRows = ArrayList<TopicRowItemImpl>()
    /**
     * Keyed by title, so two topics with the same title share one cached width.
     */
    private val titleWidths = HashMap<String, Int>()
    private val searchRows = ArrayList<TopicRowItem>()
    /**
     * Filled only by toggleTopic in SEARCH_RESULTS mode, and emptied by showOriginalList.
     */
    private val newlySelectedTopics = ArrayList<TopicInfo>()
    private val addedRemoteIds = HashSet<String>()

    enum class Mode {
        ORIGINAL_LIST, SEARCH_RESULTS, HIDE_ALL
    }

    private var mode = Mode.ORIGINAL_LIST

    private val availableWidth: Int
    private val measureView: TopicTagView

    init {
        val inflater = LayoutInflater.from(
                FlipboardManager.instance.appContext
        )
        // The row layout is inflated without a parent only so that its padding can be read.
        val parent: ViewGroup = inflater.inflate(
                topicTagsRowLayout,
                null
        ) as ViewGroup

        // The layout is inflated with parent so that it gets matching layout params, but with
        // attachToRoot false it is never added to that parent.
        measureView = inflater
                .inflate(topicPickerGridItemLayout, parent, false) as TopicTagView

        // For example, a width of 1080 with 48 padding on each side gives 984.
        availableWidth = topicPickerWidth - parent.paddingLeft - parent.paddingRight
    }

    private fun setMode(newMode: Mode) {
        mode = newMode
        // The list is swapped wholesale between modes, so the full data set is reported as
        // changed.
        adapter.notifyDataSetChanged()
    }

    /**
     * Walks the topics in order, adding each while the row holds fewer than maxTopics and the
     * width total still fits. A topic wider than the whole row is dropped without being placed.
     * With availableWidth 900 and widths 400, 300, 350, the first two fill 700; adding 350 would
     * make 1050, so the loop stops and the third topic stays for the next row. Returns true if at
     * least one topic was added.
     */
    private fun fillRow(row: TopicRowItemImpl, topicsMutable: MutableList<TopicInfo>, maxTopics: Int): Boolean {
        var filled = false
        val iterator = topicsMutable.iterator()
        val topicsToRemove = mutableListOf<TopicInfo>()
        while (iterator.hasNext()) {
            val topicInfo = iterator.next()
            val width = measureTopicWidth(topicInfo)
            if (width > availableWidth) {
                // if by itself, it is larger than our row, skip it and move to the next one
                topicsToRemove.add(topicInfo)
            } else {
                val proposedTotal = row.width + width
                when {
                    row.topics.size < maxTopics && proposedTotal <= availableWidth -> {
                        row.topics.add(topicInfo)
                        row.width = proposedTotal
                        topicsToRemove.add(topicInfo)
                        filled = true
                    }
                    else -> // no room for this one, we can finish this row
                        break
                }
            }
        }
        // Removal waits until the loop ends because changing the list while iterating it would
        // throw ConcurrentModificationException.
        topicsMutable.removeAll(topicsToRemove)
        return filled
    }

    /**
     * Compares by identity and searches from the end, where the last row normally sits. Returns -1
     * when the item is absent.
     */
    private fun indexOfItem(item: TopicRowItem): Int {
        val size = displayItems.size
        for (i in size - 1 downTo 0) {
            if (displayItems[i] === item) return i
        }
        return -1
    }

    private fun measureTopicWidth(topicInfo: TopicInfo): Int {
        // Measures only the first time a title is seen.
        return titleWidths.getOrPut(topicInfo.title) {
            measureView.setTopicText(topicInfo.title)
            // An UNSPECIFIED spec lets the tag take its natural width.
            measureView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), // don't constrain width
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            ViewWidthMeasurer.measuredWidth(measureView)
        }
    }

    /**
     * A null id is ignored, and only the first topic with a matching id is removed.
     */
    private fun removeFromOriginal(remoteId: String?) {
        if (remoteId == null) return
        val iterator = originalTopics.iterator()
        while (iterator.hasNext()) {
            if (remoteId == iterator.next().remoteid) {
                iterator.remove()
                break
            }
        }
    }

    fun addTopics(topics: List<TopicInfo>?) {
        if (topics == null) return

        // remove duplicates
        val newTopicsMutable = topics.filter { newTopic ->
            originalTopics.none { it.remoteid == newTopic.remoteid }
        }.toMutableList()
        originalTopics.addAll(newTopicsMutable)

        // Topics that arrive already marked selected enter the selected map.
        val selectedInit = newTopicsMutable.filter { it.isSelected }
        selectedInit.forEach { selectedTopics[it.remoteid] = it }

        if (topicRows.isNotEmpty()) {
            // append to last row
            val row = topicRows[topicRows.size - 1]
            // The adapter is told about the row only if it actually grew and the original list is
            // the one on screen.
            val updated = fillRow(row, newTopicsMutable, 4)
            if (updated && mode == Mode.ORIGINAL_LIST) {
                val index = indexOfItem(row)
                adapter.notifyItemChanged(index)
            }
        }
        // The start index is taken before new rows are appended, so the inserted range is
        // [startIndex, startIndex + count).
        val startIndex = displayItems.size
        var count = 0
        while (newTopicsMutable.isNotEmpty()) {
            // New rows
            val row = TopicRowItemImpl()
            fillRow(row, newTopicsMutable, 4)
            topicRows.add(row)
            displayItems.add(row)
            count++
        }
        // In other modes no notification is sent; the next setMode refreshes everything.
        if (mode == Mode.ORIGINAL_LIST) {
            adapter.notifyItemRangeInserted(startIndex, count)
        }
    }

    /**
     * @return all the data that we should be displaying, or an empty list if there is none
     */
    fun getDisplayItems(): List<TopicRowItem> = when (mode) {
        // Each call returns a new empty list.
        Mode.HIDE_ALL -> ArrayList()
        Mode.SEARCH_RESULTS -> searchRows
        else -> displayItems
    }

    /**
     * The live map is returned, so callers that change it change this manager's selection.
     */
    fun getSelectedTopics(): HashMap<String, TopicInfo> = selectedTopics

    fun hideAll() {
        setMode(Mode.HIDE_ALL)
    }

    fun toggleTopic(topic: TopicInfo): Boolean {
        // Quasi topics can never be selected.
        if (topic.isQuasiTopic) {
            return false
        }
        // Returns the topic's new selected state. The topic's own isSelected flag is not changed
        // here.
        return if (selectedTopics.containsKey(topic.remoteid)) {
            selectedTopics.remove(topic.remoteid)
            if (mode == Mode.SEARCH_RESULTS) {
                newlySelectedTopics.remove(topic)
            }
            false
        } else {
            selectedTopics[topic.remoteid] = topic
            if (mode == Mode.SEARCH_RESULTS) {
                newlySelectedTopics.add(topic)
            }
            true
        }
    }

    /**
     * Displays/reloads the main list of topics based on if an item was added in the cloud
     * (either source list or selected list).  This will refresh the data if needed, then
     * set display mode to ORIGINAL_LIST so all data shows.
     */
    fun showOriginalList() {
        // If nothing was newly selected during the search, the existing rows are kept unchanged.
        if (newlySelectedTopics.isNotEmpty()) {

            // Insert any newly selected topics at the start of our list
            for (topic in newlySelectedTopics) {
                addedRemoteIds.add(topic.remoteid)
                // Any existing copy is removed by remoteid so the topic is not listed twice once
                // it is inserted at the front.
                removeFromOriginal(topic.remoteid)
            }
            originalTopics.addAll(0, newlySelectedTopics)
            topicRows.clear()
            displayItems.clear()

            // Rows are packed from a copy because fillRow empties its input, and originalTopics
            // must stay whole.
            val mutable = originalTopics.toMutableList()
            while (mutable.isNotEmpty()) {
                val row = TopicRowItemImpl()
                fillRow(row, mutable, 4)
                topicRows.add(row)
                displayItems.add(row)
            }
            newlySelectedTopics.clear()
        }

        searchRows.clear()
        // setMode notifies the adapter after both lists have been settled.
        setMode(Mode.ORIGINAL_LIST)
    }

    /**
     * Shows search results.  This allows a topic to be selected, so select any that are
     * already in the selected set.  Then calls into the delegate
     * @param searchResults The topics to be displayed as search results
     */
    fun showSearchResults(searchResults: List<TopicInfo>) {
        // Packing works on a copy so that fillRow does not empty the caller's list.
        val searchMutable = ArrayList(searchResults)
        // Sets isSelected on the result objects themselves, and only ever to true.
        searchMutable.filter { selectedTopics.containsKey(it.remoteid) }.forEach { it.isSelected = true }
        searchRows.clear()
        while (searchMutable.isNotEmpty()) {
            val row = TopicRowItemImpl()
            // A limit of one gives each search result its own row; results too wide for a row are
            // still dropped.
            fillRow(row, searchMutable, 1)
            searchRows.add(row)
        }
        setMode(Mode.SEARCH_RESULTS)
    }
}
