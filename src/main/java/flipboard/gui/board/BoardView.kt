/*
 * Shows the content guide as one flat list in which each edition's header row is followed by its
 * section links. onPageVisible logs an enter event on every call. It then either loads the guide
 * once or scrolls at once if the guide is loaded, and the requested edition id waits in
 * pendingGroupId until rows exist. A spinner covers the request, a centered message shows a load
 * error, and tapping a section link opens it through SectionLinkNavigator.
 */
package flipboard.gui.board

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.ConfigContentGuide
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * The content guide: the server's groups (editions) with their sections; a section opens in the
 * home carousel. Loaded the first time the page is shown.
 */
class BoardView(context: Context) : FrameLayout(context) {
    /**
     * onBindViewHolder tells the two row types apart with is checks.
     */
    private val rows = ArrayList<Any>() // Edition headers and FeedSectionLinks
    private val list = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context)
        adapter = RowAdapter()
    }
    private val progress = ProgressBar(context)
    private val message = TextView(context).apply { gravity = Gravity.CENTER }
    /**
     * The request in flight, or null; doFinally clears it after success, error or dispose.
     */
    private var request: Disposable? = null
    /**
     * Set only after a successful load. After an error it stays false, so the next onPageVisible
     * retries.
     */
    private var loaded = false
    /**
     * Edition id to scroll to, kept until rows exist and then cleared whether or not it is found.
     */
    private var pendingGroupId: String? = null

    init {
        addView(list)
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(message, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        progress.visibility = GONE
    }

    /** Loads the guide if needed and scrolls to [groupId] when given. */
    fun onPageVisible(groupId: String?, navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, "content_guide")
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
        pendingGroupId = groupId
        // A call made while a load runs only replaces the pending id, which show uses when the
        // rows arrive.
        if (loaded) scrollToPendingGroup() else if (request == null) load()
    }

    private fun load() {
        progress.visibility = VISIBLE
        // Clears an earlier error text before the new attempt.
        message.text = null
        request = FlipboardManager.instance.flapClient.network.fetchPremiumContentGuide()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { progress.visibility = GONE; request = null }
            .subscribe({ show(it) }, {
                Log.w("BoardView", "content guide not loaded", it)
                message.setText(R.string.generic_network_error)
            })
    }

    private fun show(guide: ConfigContentGuide) {
        // A null editions list gives no rows, and an edition with null sections gives only its
        // header.
        loaded = true
        rows.clear()
        guide.editions.orEmpty().forEach { edition ->
            rows.add(edition)
            edition.sections?.let { rows.addAll(it) }
        }
        list.adapter?.notifyDataSetChanged()
        scrollToPendingGroup()
    }

    private fun scrollToPendingGroup() {
        val id = pendingGroupId ?: return
        pendingGroupId = null
        // Example: rows [E1, s1, s2, E2, s3] with E2's id scroll to index 3.
        val index = rows.indexOfFirst { it is ConfigContentGuide.Edition && it.id == id }
        if (index >= 0) list.scrollToPosition(index)
    }

    override fun onDetachedFromWindow() {
        // Disposing keeps a late result away from this view, and doFinally then resets request so
        // a later visit can load again.
        request?.dispose()
        super.onDetachedFromWindow()
    }

    private inner class RowAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_2, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Every holder inflates simple_list_item_2, which has both text ids.
            val title = holder.itemView.findViewById<TextView>(android.R.id.text1)!!
            val subtitle = holder.itemView.findViewById<TextView>(android.R.id.text2)!!
            when (val row = rows[position]) {
                is ConfigContentGuide.Edition -> {
                    title.text = row.displayName
                    title.setTypeface(null, Typeface.BOLD)
                    subtitle.text = null
                    // Holders are recycled between row types, so a header clears the subtitle and
                    // the click listener a link row may have set, and a link row resets the
                    // typeface to normal.
                    holder.itemView.setOnClickListener(null)
                }
                is FeedSectionLink -> {
                    title.text = row.title
                    title.setTypeface(null, Typeface.NORMAL)
                    subtitle.text = row.description
                    holder.itemView.setOnClickListener {
                        SectionLinkNavigator.forSectionLink(row).open(context, "content_guide")
                    }
                }
            }
        }
    }
}
