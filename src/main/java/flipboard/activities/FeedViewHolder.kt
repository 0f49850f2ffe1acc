package flipboard.activities

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Holder of one content-list row. */
abstract class FeedViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bindItem(item: ContentItem)
}
