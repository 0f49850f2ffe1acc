/*
 * Builds the history screen in code: a search bar above a list, with an empty message laid over
 * the list in the same frame. onCreate wires the search bar to the view model and starts observing
 * its paged items, which flow into a PagedListAdapter and decide whether the empty message shows;
 * onDestroy stops observing. setBoardVisible logs enter and exit usage events, and a row tap opens
 * the stored item through the dependencies.
 */
package flipboard.history

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.paging.PagedList
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.BaseActivity
import flipboard.app.R
import flipboard.toolbox.usage.UsageEvent

/** The history screen: a search bar over the list of viewed items, newest first. */
class ViewHistoryPresenter(
        private val activity: BaseActivity,
        private val dependencies: ViewHistoryDependencies.Dependencies,
        private val viewModel: ViewHistoryViewModel,
        private val navFrom: String
) {
    private val searchBar = ViewHistorySearchBar(activity)
    private val adapter = HistoryAdapter()
    private val emptyView = TextView(activity).apply {
        setText(R.string.view_history_empty)
        gravity = android.view.Gravity.CENTER
    }
    /**
     * Each new paged list replaces the adapter's, which diffs it using DIFF; the empty message
     * follows the new list's size.
     */
    private val listObserver = Observer<PagedList<ViewHistoryItem>> { list ->
        adapter.submitList(list)
        emptyView.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }
    private var visible = false

    val view: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(searchBar)
        // Height 0 with weight 1 gives the frame all the height left below the search bar.
        addView(FrameLayout(activity).apply {
            addView(RecyclerView(activity).also {
                it.layoutManager = LinearLayoutManager(activity)
                it.adapter = adapter
            })
            addView(emptyView)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun onCreate(savedInstanceState: Bundle?) {
        searchBar.titleView.setText(R.string.view_history_title)
        searchBar.onClickBack = { activity.onBackPressed() }
        // Each text change runs a new search; the clear button passes null rather than an empty
        // string.
        searchBar.searchTextChangedCallback = { viewModel.search(it) }
        searchBar.clearButton.setOnClickListener { viewModel.search(null) }
        // With the activity as lifecycle owner, lists arrive only while it is started; onDestroy
        // still removes the observer itself.
        viewModel.items.observe(activity, listObserver)
    }

    /** Reports the screen shown or hidden; reloads the list when asked. */
    fun setBoardVisible(visible: Boolean, reloadData: Boolean) {
        // Reload runs before the unchanged-state check, so a visible screen can reload on every
        // call while events log only on a change.
        if (visible && reloadData) viewModel.reload()
        // Only a real change logs: two calls with true send one enter event.
        if (visible == this.visible) return
        this.visible = visible
        UsageEvent.create(if (visible) UsageEvent.EventAction.enter else UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "view_history")
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
    }

    fun onDestroy() {
        viewModel.items.removeObserver(listObserver)
    }

    /** Back closes an open search first. */
    fun handleBackPress(): Boolean = searchBar.dismissSearch()

    private inner class HistoryAdapter : PagedListAdapter<ViewHistoryItem, RecyclerView.ViewHolder>(DIFF) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                object : RecyclerView.ViewHolder(activity.layoutInflater.inflate(android.R.layout.simple_list_item_2, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // getItem is null for a row not yet loaded; such a row is left as it is.
            val item = getItem(position) ?: return
            // Title and publisher both fall back to the domain name, so an item with neither shows
            // the domain on both lines.
            holder.itemView.findViewById<TextView>(android.R.id.text1).text = item.title ?: item.domainName
            holder.itemView.findViewById<TextView>(android.R.id.text2).text = item.publisherName ?: item.domainName
            holder.itemView.setOnClickListener { dependencies.openItem(item, "view_history") }
        }
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<ViewHistoryItem>() {
            // Rows match by id, and since ViewHistoryItem is a data class, == compares every
            // column, so a re-viewed item with a new time is redrawn.
            override fun areItemsTheSame(a: ViewHistoryItem, b: ViewHistoryItem) = a.id == b.id
            override fun areContentsTheSame(a: ViewHistoryItem, b: ViewHistoryItem) = a == b
        }
    }
}
