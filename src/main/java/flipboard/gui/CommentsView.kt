/*
 * Shows a feed item's comments in a RecyclerView below an optional title preview, with an
 * empty-state text. bind stores the item and reply helper and starts refreshComments. That method
 * fetches the comments on an io thread, flattens and sorts them into the shared list on the main
 * thread, and scrolls to a chosen comment. The inner adapter reads the same list and hides each
 * reply link unless a helper is set and the item allows replies. A pending request is disposed
 * before a new one starts and when the view leaves the window.
 */
package flipboard.gui

import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.gui.comments.CommentReplyHelper
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

/** A feed item's comment thread, optionally under a preview of the item. */
class CommentsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    companion object {
        /** The one unsent draft kept while the comments screen is away. */
        @JvmStatic
        var commentCache: CommentCache? = null
    }

    class CommentCache(val item: FeedItem, val text: String, val replyItem: FeedItem?)

    private val previewView = TextView(context).apply {
        val pad = (16 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        textSize = 18f
        visibility = View.GONE
    }
    private val emptyView = TextView(context).apply { setText(R.string.comments_empty); visibility = View.GONE }
    private val recyclerView = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }
    private val comments = ArrayList<Commentary>()
    private var item: FeedItem? = null
    private var replyHelper: CommentReplyHelper? = null
    private var request: Disposable? = null

    init {
        orientation = VERTICAL
        addView(previewView)
        addView(emptyView)
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        recyclerView.adapter = CommentAdapter()
    }

    fun bind(section: Section, item: FeedItem, fromUser: String?, helper: CommentReplyHelper?, showPreview: Boolean) {
        this.item = item
        replyHelper = helper
        previewView.text = item.getPrimaryItem().getTitle()
        previewView.visibility = if (showPreview) View.VISIBLE else View.GONE
        refreshComments(false, fromUser)
    }

    fun setPreviewClickListener(listener: OnClickListener?) = previewView.setOnClickListener(listener)

    fun getCommentaryRecyclerView(): RecyclerView = recyclerView

    /** Loads the thread again; [scrollToEnd] shows the newest, else the first by [fromUser]. */
    fun refreshComments(scrollToEnd: Boolean, fromUser: String?) {
        // Does nothing until bind has set an item.
        val target = item ?: return
        // Cancels an earlier fetch so its late result cannot overwrite this one.
        request?.dispose()
        request = FlipboardManager.instance.flapClient.network.getComments(target.getPrimaryItem().getFeedItemSocialId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    comments.clear()
                    // Merges the comments of every returned item; an item with null commentary
                    // adds none.
                    result.items?.forEach { comments.addAll(it.commentary ?: emptyList()) }
                    // Sorts oldest first, so the last index holds the newest comment.
                    comments.sortBy { it.dateCreated }
                    recyclerView.adapter?.notifyDataSetChanged()
                    emptyView.visibility = if (comments.isEmpty()) View.VISIBLE else View.GONE
                    // Both branches can give -1 (no comments, no fromUser, or no comment by that
                    // user), and then nothing scrolls.
                    val position = if (scrollToEnd) comments.size - 1 else comments.indexOfFirst { fromUser != null && it.authorUsername == fromUser }
                    if (position >= 0) recyclerView.scrollToPosition(position)
                }, { emptyView.visibility = if (comments.isEmpty()) View.VISIBLE else View.GONE })
    }

    override fun onDetachedFromWindow() {
        // Stops a fetch that is still running so its result does not touch a detached view.
        request?.dispose()
        super.onDetachedFromWindow()
    }

    private inner class CommentAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = comments.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                LinearLayout(parent.context).apply {
                    orientation = VERTICAL
                    val pad = (12 * resources.displayMetrics.density).toInt()
                    setPadding(pad, pad, pad, pad)
                    addView(TextView(parent.context).apply { id = R.id.comment_author })
                    addView(TextView(parent.context).apply { id = R.id.comment_text })
                    // The ids let onBindViewHolder find the three text views again on each bind.
                    addView(TextView(parent.context).apply { id = R.id.comment_reply; setText(R.string.comment_reply) })
                }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val comment = comments[position]
            // Values from 1 up to 100_000_000_000 are treated as seconds and scaled to
            // milliseconds, so 1_600_000_000 becomes 1_600_000_000_000. Larger values are used as
            // they are.
            val created = comment.dateCreated.let { if (it in 1 until 100_000_000_000L) it * 1000 else it }
            // A time of zero or less gives no relative time.
            val relativeTime = if (created > 0) DateUtils.getRelativeTimeSpanString(created) else ""
            // Joins the author and the time with " · ", dropping whichever is missing; with no
            // display name, only the time shows.
            holder.itemView.findViewById<TextView>(R.id.comment_author).text =
                    listOfNotNull(comment.authorDisplayName, relativeTime.toString().takeIf { it.isNotEmpty() }).joinToString(" · ")
            holder.itemView.findViewById<TextView>(R.id.comment_text).text = comment.text
            val reply = holder.itemView.findViewById<TextView>(R.id.comment_reply)
            // The link shows only when a reply helper is set and the item's primary item allows
            // replies.
            reply.visibility = if (replyHelper != null && item?.getPrimaryItem()?.getCanReply() == true) View.VISIBLE else View.GONE
            reply.setOnClickListener { replyHelper?.replyTo(comment) }
        }
    }
}
