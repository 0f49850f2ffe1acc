/*
 * Shows a storyboard cover item: a cover image, a title, a publisher name with a verified badge
 * and a type label. The constructor inflates item_storyboard_cover into this layout and caches its
 * child views. bindItem fills those views from the item. It points the publisher-name and
 * curated-by labels at the author's section link and makes the overflow button open the item
 * actions.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.core.ViewUtil
import flipboard.gui.FLMediaView
import flipboard.gui.section.SectionItemActions
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.util.SectionLinks

/**
 * Displays a storyboard cover item.
 */
internal class StoryboardCoverItemView(context: Context) : ConstraintLayout(context), ItemView {
    override val view: StoryboardCoverItemView
        get() = this
    private val coverImage: FLMediaView
    private val titleView: TextView
    private val curatedByView: TextView
    private val publisherNameView: TextView
    private val overflowView: View
    private val detailContainer: View
    private val typeView: TextView

    private lateinit var feedItem: FeedItem

    init {
        // The layout attaches to this view, so the findViewById calls below search its own
        // children.
        LayoutInflater.from(context).inflate(R.layout.item_storyboard_cover, this)
        coverImage = findViewById(R.id.iv_cover_image)
        titleView = findViewById(R.id.tv_cover_title)
        curatedByView = findViewById(R.id.tv_cover_curated_by)
        publisherNameView = findViewById(R.id.tv_cover_publisher_name)
        overflowView = findViewById(R.id.iv_cover_overflow)
        detailContainer = findViewById(R.id.cl_cover_detail)
        // Looked up inside detailContainer, so the ID is resolved only within that subtree.
        typeView = detailContainer.findViewById(R.id.tv_item_footer_verified)
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override val isSwipeable: Boolean
        get() = false

    override fun bindItem(rootSection: Section?, parentSection: Section?, item: FeedItem?) {
        // Both a parent section and an item are required. Otherwise the earlier bind's contents
        // stay on screen.
        if (parentSection == null || item == null) {
            return
        }
        feedItem = item
        val tileImage = item.section?.tileImage
        if (tileImage != null) {
            coverImage.visibility = View.VISIBLE
            ImageLoader.from(context).load(tileImage).into(coverImage)
        } else {
            coverImage.visibility = View.GONE
        }
        titleView.text = item.title

        // Author data
        val sectionLink = SectionLinks.getAuthorSectionLink(item)
        // A resource ID of 0 means no drawable, so items that are not verified get no badge.
        val verifiedDrawable = if (item.verifiedType != null) R.drawable.ic_verified else 0
        publisherNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedDrawable, 0)
        ViewUtil.setTextOrHide(publisherNameView, item.authorDisplayName)
        ViewUtil.setTextOrHide(typeView, context.getText(R.string.storyboard_item_type))
        publisherNameView.setOnClickListener {
            SectionLinkNavigator.forSectionLink(sectionLink).open(context, "sectionLink")
        }
        // Opens the same captured author link as the publisher name.
        curatedByView.setOnClickListener { SectionLinkNavigator.forSectionLink(sectionLink).open(context, "sectionLink") }
        // Requires the view's context to be a FlipboardActivity. Any other context makes this cast
        // throw ClassCastException.
        overflowView.setOnClickListener {
            SectionItemActions.showItemActions(
                context as FlipboardActivity,
                view,
                item,
                parentSection,
                showFlip = true,
                showShare = true,
                showSave = true
            )
        }
    }

    /**
     * Does nothing: taps are handled only by the child views wired in bindItem.
     */
    override fun setOnItemClickListener(decoratedPosition: Int, listener: OnClickListener) {
        // no-op
    }

    override fun canScrollOffset(offset: Int): Boolean {
        return false
    }
}
