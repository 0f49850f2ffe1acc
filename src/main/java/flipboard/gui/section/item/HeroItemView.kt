/*
 * Shows a storyboard hero item: a cover image, a title, an author row with avatar and verified
 * badge, and an item overflow button. The constructor inflates item_hero into this layout and
 * caches its child views. bindItem then fills those views and attaches click handlers. Each bind
 * replaces the earlier values, so a recycled view shows only the new item. When homeCarouselCover
 * is set and the target section can be followed, is a dynamic feed or is already followed, a
 * section-actions button is shown. Its HeroItemOverflowListener opens a menu or sheet chosen by
 * the section's type.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.core.ViewUtil
import core.util.rx.ObserverAdapter
import flipboard.gui.FLMediaView
import flipboard.gui.OverflowMenu
import flipboard.gui.board.BoardSheet
import flipboard.gui.board.MagazineSheet
import flipboard.gui.board.TopicCustomizeSheet
import flipboard.gui.section.SectionItemActions
import flipboard.gui.section.SectionLinkNavigator
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.getActivity
import flipboard.util.ImageLoader
import flipboard.util.SectionLinks

/**
 * Displays a storyboard hero item.
 */
internal class HeroItemView(context: Context) : ConstraintLayout(context), ItemView {
    /**
     * inflate with a root attaches the layout to this view and returns that root, so itemView is
     * this view itself.
     */
    private val itemView: View = LayoutInflater.from(context).inflate(R.layout.item_hero, this)
    private val coverImage: FLMediaView = itemView.findViewById(R.id.iv_hero_image)
    private val sectionActions: ImageView = itemView.findViewById(R.id.iv_hero_section_actions)
    private val titleView: TextView = itemView.findViewById(R.id.tv_hero_title)
    private val detailContainer: View = itemView.findViewById(R.id.cl_hero_detail)
    /**
     * Looked up inside detailContainer, so the ID is resolved only within that subtree.
     */
    private val typeView: TextView = detailContainer.findViewById(R.id.tv_item_footer_verified)
    private val publisherDetailContainer: View = itemView.findViewById(R.id.cl_hero_publisher_detail)
    private val publisherAvatar: FLMediaView = publisherDetailContainer.findViewById(R.id.iv_hero_avatar)
    private val curatorName: TextView = publisherDetailContainer.findViewById(R.id.tv_hero_curator_name)
    private val overflowView: View = itemView.findViewById(R.id.iv_hero_overflow)
    /**
     * Read only during bindItem, so the caller must set it before binding. A change made later
     * takes effect at the next bind.
     */
    var homeCarouselCover: Boolean = false

    override val view: HeroItemView
        get() = this
    private lateinit var feedItem: FeedItem
    override fun getItem(): FeedItem {
        return feedItem
    }

    override val isSwipeable: Boolean
        get() = false

    override fun bindItem(rootSection: Section?, parentSection: Section?, item: FeedItem?) {
        // Both a parent section and an item are required. Otherwise the view keeps its earlier
        // contents.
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
        // The root section takes priority. The parent section is used only when there is no root
        // section.
        val targetSection = rootSection ?: parentSection

        // Display overflow on home carousel
        if (homeCarouselCover && (targetSection.isFollowable()
                        || targetSection.meta.dynamicFeed
                        || FlipboardManager.instance.user.isFollowing(targetSection))
        ) {
            sectionActions.visibility = View.VISIBLE
            // && binds tighter than ||, so a topic always gets the customize icon, while a topic
            // group gets it only when it is not a board.
            if (targetSection.isTopic() || targetSection.isTopicGroup() && !targetSection.isBoard()) {
                sectionActions.setImageResource(R.drawable.ic_customize)
                sectionActions.setBackgroundResource(R.drawable.bg_customize_button)
            } else {
                sectionActions.setImageResource(R.drawable.ic_overflow)
                // Clears the customize background that an earlier bind may have set on this
                // recycled view.
                sectionActions.background = null
            }
            // A new listener is built on every bind and captures this bind's target section.
            sectionActions.setOnClickListener(HeroItemOverflowListener(sectionActions, targetSection))
        } else {
            sectionActions.visibility = View.GONE
        }
        titleView.text = item.title

        // Author data
        val sectionLink = SectionLinks.getAuthorSectionLink(item)
        // A resource ID of 0 means no drawable, so the end-side badge is removed for items that
        // are not verified.
        val verifiedDrawable = if (item.verifiedType != null) R.drawable.ic_verified else 0
        curatorName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedDrawable, 0)
        ViewUtil.setTextOrHide(curatorName, item.authorDisplayName)
        val authorImage = item.authorImage
        if (authorImage != null) {
            publisherAvatar.visibility = View.VISIBLE
            ImageLoader.from(context).circleCrop().load(authorImage).into(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
        }
        ViewUtil.setTextOrHide(typeView, context.getText(R.string.storyboard_item_type))
        publisherDetailContainer.setOnClickListener {
            // The link is resolved once at bind time. A tap uses that captured link even if the
            // item's data changes later.
            SectionLinkNavigator.forSectionLink(sectionLink).open(context, "sectionLink")
        }
        overflowView.setOnClickListener {
            // Requires the view's context to be a FlipboardActivity. Any other context makes this
            // cast throw ClassCastException.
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
     * Does nothing: the clicks this view supports are wired to its own child views in bindItem.
     */
    override fun setOnItemClickListener(decoratedPosition: Int, listener: View.OnClickListener) {
        // no-op
    }

    override fun canScrollOffset(offset: Int): Boolean {
        return false
    }

    /**
     * Chooses an action by the first match, checked in this order: dynamic feed, magazine, board,
     * then topic or topic group. A section that matches none of these ignores the tap. For
     * example, a dynamic feed that is also a magazine gets the remove-favorite menu rather than
     * the magazine sheet.
     */
    internal class HeroItemOverflowListener(private val imageView: ImageView, private val section: Section) : View.OnClickListener {
        override fun onClick(view: View) {
            if (section.meta.dynamicFeed) {
                OverflowMenu(imageView.context, view).apply {
                    addResourceItem(R.string.remove_favorite) {
                        // The result is subscribed to with an ObserverAdapter and not used further
                        // here.
                        FavoritesManager.removeFavorite(section, "home_carousel").subscribe(ObserverAdapter())
                    }
                    show()
                }
            } else if (section.isMagazine()) {
                val activity = imageView.getActivity()
                // The magazine is found through the section's magazine target, not the section
                // itself.
                val magazineTarget = FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget)
                MagazineSheet.show(
                    activity,
                    section,
                    magazineTarget,
                    UsageEvent.MethodEventData.overflow_menu,
                    "home_carousel"
                )
            } else if (section.isBoard()) {
                BoardSheet.show(
                    imageView.getActivity(),
                    section,
                    UsageEvent.MethodEventData.cover,
                    "home_carousel"
                )
            } else if (section.isTopic() || section.isTopicGroup()) {
                TopicCustomizeSheet.show(
                    imageView.getActivity(),
                    section,
                    UsageEvent.MethodEventData.cover,
                    "home_carousel"
                )
            }
        }
    }
}
