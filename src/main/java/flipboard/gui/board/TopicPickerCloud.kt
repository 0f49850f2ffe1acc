/*
 * Shows topic rows that a TopicPickerRowManager packs and whose selection map it holds.
 * setupLayout must run first: until then the manager is null, every public call does nothing and
 * the adapter reports zero items. A click toggles the topic in the manager, copies the new state
 * onto the topic's isSelected flag, rebinds every row and passes the whole selection to the
 * listener. Search mode only changes which list the manager displays.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo

/** A selectable cloud of topic tags laid out in rows; also shows search results. */
class TopicPickerCloud @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    interface OnSelectedTopicsChangedListener {
        fun onSelectedTopicsChanged(topics: Map<String, TopicInfo>, affectedTopic: TopicInfo, selected: Boolean)
    }

    /**
     * Reads its items from rowManager on every call, so it always shows the manager's current
     * display list.
     */
    private val cloudAdapter = TopicCloudAdapter()
    private var rowManager: TopicPickerRowManager? = null
    private var listener: OnSelectedTopicsChangedListener? = null

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = cloudAdapter
    }

    /** Must be called before topics are added: rows are packed to [width] px. */
    fun setupLayout(width: Int, @LayoutRes rowLayout: Int, @LayoutRes itemLayout: Int) {
        cloudAdapter.rowLayout = rowLayout
        cloudAdapter.itemLayout = itemLayout
        // Calling this again replaces the manager, and with it any topics and selection it held.
        rowManager = TopicPickerRowManager(cloudAdapter, width, rowLayout, itemLayout)
    }

    fun setOnSelectedTopicsChangedListener(listener: OnSelectedTopicsChangedListener?) {
        this.listener = listener
    }

    fun addTopics(topics: List<TopicInfo>) {
        rowManager?.addTopics(topics)
    }

    /** Takes over topics flagged isSelected after they were added. */
    fun refreshSelection() {
        val manager = rowManager ?: return
        // Only topic rows contribute, and title rows are skipped. Entries are written into the
        // manager's map keyed by remoteid, so running this twice adds no duplicates. Topics that
        // are already selected stay selected even if their flag is now false.
        manager.getDisplayItems().filterIsInstance<TopicPickerRowManager.TopicRowItemImpl>()
            .flatMap { it.topics }
            .filter { it.isSelected }
            .forEach { manager.getSelectedTopics()[it.remoteid] = it }
        // Every row may contain a newly selected tag, so all rows are rebound.
        cloudAdapter.notifyDataSetChanged()
    }

    /** Hides the main list until search results arrive. */
    fun enterSearchMode() {
        rowManager?.hideAll()
    }

    fun exitSearchMode() {
        rowManager?.showOriginalList()
    }

    fun showSearchResults(results: List<TopicInfo>) {
        rowManager?.showSearchResults(results)
    }

    private fun onTopicClicked(topic: TopicInfo) {
        val manager = rowManager ?: return
        // toggleTopic returns the topic's new state, and that state is copied onto the model flag
        // below.
        val selected = manager.toggleTopic(topic)
        topic.isSelected = selected
        cloudAdapter.notifyDataSetChanged()
        // The listener gets the full selection map together with the single topic that changed and
        // its new state.
        listener?.onSelectedTopicsChanged(manager.getSelectedTopics(), topic, selected)
    }

    inner class TopicCloudAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var rowLayout = 0
        var itemLayout = 0

        private fun items() = rowManager?.getDisplayItems().orEmpty()

        override fun getItemCount() = items().size

        override fun getItemViewType(position: Int) = items()[position].getType()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View type 1 gets a plain TextView, which onBindViewHolder uses for title rows; any
            // other type inflates rowLayout.
            val view = if (viewType == 1) TextView(parent.context)
            else LayoutInflater.from(parent.context).inflate(rowLayout, parent, false)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items()[position]
            if (item is TopicPickerRowManager.TitleRowItem) {
                (holder.itemView as TextView).text = item.title
                return
            }
            val row = holder.itemView as ViewGroup
            // Row views are recycled, so tags from an earlier binding are cleared before this
            // row's topics are inflated.
            row.removeAllViews()
            val selected = rowManager?.getSelectedTopics().orEmpty()
            for (topic in (item as TopicPickerRowManager.TopicRowItemImpl).topics) {
                val tag = LayoutInflater.from(row.context).inflate(itemLayout, row, false) as TopicTagView
                tag.setTopicText(topic.title)
                // The highlight comes from the manager's map by remoteid, not from
                // topic.isSelected.
                tag.isSelected = selected.containsKey(topic.remoteid)
                // The lambda captures this row's topic, so each tag toggles its own topic.
                tag.setOnClickListener(View.OnClickListener { onTopicClicked(topic) })
                row.addView(tag)
            }
        }
    }
}
