package flipboard.gui.section

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.gui.section.item.AdItemHolder
import flipboard.gui.section.item.HeroItemView
import flipboard.gui.section.item.ItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.StoryboardCoverItemView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ItemNavigator

/**
 * A section's feed items, each in the item view for its type (section links, storyboards, ads;
 * other items as a title and author row). On a home carousel page a leading storyboard is the
 * page's hero. A tap opens the item; an ad handles its own tap.
 */
class SectionFeedAdapter(
    private val activity: Activity,
    private val navFrom: String,
    private val carouselPage: Boolean
) : RecyclerView.Adapter<SectionFeedAdapter.Holder>() {
    private var section: Section? = null
    private val items = ArrayList<FeedItem>()

    class Holder(view: View, val feedItemView: ItemView?) : RecyclerView.ViewHolder(view)

    fun setSection(section: Section) {
        this.section = section
        items.clear()
        items.addAll(section.items)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when {
            item.isSection() -> SECTION_LINK
            item.type == "storyboard" -> if (carouselPage && position == 0) HERO else STORYBOARD
            item.type == "ad" -> AD
            else -> OTHER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val itemView: ItemView? = when (viewType) {
            SECTION_LINK -> LayoutInflater.from(activity).inflate(R.layout.item_section_link, parent, false) as SectionLinkItemView
            HERO -> HeroItemView(activity).apply { homeCarouselCover = true }
            STORYBOARD -> StoryboardCoverItemView(activity)
            AD -> AdItemHolder(activity, false)
            else -> null
        }
        val view = itemView?.view ?: LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, parent, false)
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return Holder(view, itemView)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val itemView = holder.feedItemView
        if (itemView == null) {
            holder.itemView.findViewById<TextView>(android.R.id.text1).text = item.title
            holder.itemView.findViewById<TextView>(android.R.id.text2).text = item.authorDisplayName
        } else {
            itemView.bindItem(section, section, item)
            // The top card of a page reaches under the status bar.
            (itemView as? SectionLinkItemView)?.setIsFullBleed(position == 0)
        }
        // An ad row handles its own taps (click URL and tracking), set in bindItem.
        if (itemView !is AdItemHolder) holder.itemView.setOnClickListener { ItemNavigator.openItem(activity, item, navFrom) }
    }

    companion object {
        private const val OTHER = 0
        private const val SECTION_LINK = 1
        private const val HERO = 2
        private const val STORYBOARD = 3
        private const val AD = 4
    }
}
