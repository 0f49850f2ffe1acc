/*
 * Shows magazines as rows in a RecyclerView that it configures itself in init, attaching a linear
 * layout manager and itself as the adapter, so constructing it is enough to wire the list.
 * setMagazines replaces the whole list, wraps each magazine as a MagazineAdapterItem, toggles the
 * empty view and redraws every row. Rows are built in code: a square cover beside a column of
 * title and author.
 */
package flipboard.gui.section.magazine

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.Magazine
import flipboard.util.ImageLoader

/**
 * Lists magazines (cover, title and, with [showAuthor], the author) in [recyclerView], which it
 * sets up itself. [emptyView], when given, shows while the list is empty.
 */
class MagazineAdapter(
    recyclerView: RecyclerView,
    horizontal: Boolean,
    private val showAuthor: Boolean,
    private val emptyView: View?
) : RecyclerView.Adapter<MagazineAdapter.MagazineHolder>() {

    interface OnItemClickListener {
        fun onItemClick(item: MagazineAdapterItem)
    }

    /**
     * Read when a row is tapped, not when it is bound, so it may be set or changed at any time;
     * null ignores taps.
     */
    var onItemClickListener: OnItemClickListener? = null
    private var items: List<MagazineAdapterItem> = emptyList()

    init {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, if (horizontal) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL, false)
        recyclerView.adapter = this
    }

    fun setMagazines(magazines: List<Magazine>) {
        // Each call discards the previous list; an empty input shows emptyView.
        items = magazines.map { MagazineAdapterItem.MagazineItem(it) }
        emptyView?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        // No diff is computed, so every row is rebound.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MagazineHolder {
        val density = parent.resources.displayMetrics.density
        // Sizes are dp scaled by density: at density 2.0 the padding is 24 px and the cover below
        // is 112 px square.
        val pad = (12 * density).toInt()
        val row = LinearLayout(parent.context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(pad, pad, pad, pad)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val size = (56 * density).toInt()
        val cover = ImageView(parent.context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        row.addView(cover, LinearLayout.LayoutParams(size, size))
        val texts = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, 0, 0, 0)
        }
        val title = TextView(parent.context).apply { textSize = 16f }
        val author = TextView(parent.context).apply { textSize = 13f }
        texts.addView(title)
        texts.addView(author)
        // Width 0 with weight 1 gives the text column all the width left after the cover.
        row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return MagazineHolder(row, cover, title, author)
    }

    override fun onBindViewHolder(holder: MagazineHolder, position: Int) {
        val item = items[position]
        // The cast holds because setMagazines only creates MagazineItem rows and the sealed class
        // has no other subclass.
        val magazine = (item as MagazineAdapterItem.MagazineItem).magazine
        holder.title.text = magazine.title
        val authorName = magazine.author?.displayName
        holder.author.text = authorName
        // The author line collapses when showAuthor is off or there is no name, leaving cover and
        // title.
        holder.author.visibility = if (showAuthor && !authorName.isNullOrEmpty()) View.VISIBLE else View.GONE
        ImageLoader.from(holder.itemView.context).load(magazine.image).into(holder.cover)
        // The listener is reset on every bind because a reused row now shows a different item.
        holder.itemView.setOnClickListener { onItemClickListener?.onItemClick(item) }
    }

    class MagazineHolder(view: View, val cover: ImageView, val title: TextView, val author: TextView) : RecyclerView.ViewHolder(view)
}
