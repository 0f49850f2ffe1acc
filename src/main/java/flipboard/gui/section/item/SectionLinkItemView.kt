/*
 * Displays a feed item that links to a section: the section's tile image, the item title, the
 * author and section description, a compact inverted follow button and an action bar. bindItem()
 * fills all of these from the item and its parent section and stores the item for getItem().
 * Whether the follow button shows is fixed once in onFinishInflate() from the user's following
 * setting. setContentTopPadding() and setIsFullBleed() both replace the content container's top
 * padding, so whichever runs last wins.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.app.R
import core.util.Format
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.bindView
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class SectionLinkItemView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), ItemView {
    private val image: FLMediaView by bindView(R.id.section_link_image)
    private val name: FLTextView by bindView(R.id.section_link_name)
    private val author: FLTextView by bindView(R.id.section_link_author)
    private val description: FLTextView by bindView(R.id.section_link_description)
    private val followButton: FollowButton by bindView(R.id.follow_button)
    private val itemActionBar: ItemActionBar by bindView(R.id.item_action_bar)
    private val contentContainer: ViewGroup by bindView(R.id.section_link_content_container)
    /**
     * Assigned only in bindItem(), so getItem() before bindItem() throws.
     */
    private lateinit var item: FeedItem

    override val view: View get() = this
    override fun isInteractive(): Boolean = true

    /**
     * Any component other than 0 has no view, so its listener is dropped without error.
     */
    override fun setActionClickListener(component: Int, onClickListener: View.OnClickListener) {
        getActionView(component)?.setOnClickListener(onClickListener)
    }

    /**
     * Overwrites any padding set by setIsFullBleed(), and always reports success.
     */
    override fun setContentTopPadding(offset: Int): Boolean {
        contentContainer.setPadding(0, offset, 0, 0)
        return true
    }

    override fun getItem(): FeedItem = item

    // Only component 0 is backed by a view, found in the item action bar.
    fun getActionView(component: Int): View? {
        return when (component) {
            0 -> itemActionBar.getComponentView(component)
            else -> null
        }
    }

    override fun bindItem(rootSection: Section?, parentSection: Section?, item: FeedItem?) {
        // A null parent or item leaves every view as it was; on a first bind, item also stays
        // unassigned.
        if (parentSection == null || item == null) return
        this.item = item
        // The image comes from the linked section's tile, not from the item itself.
        ImageLoader.from(context).load(item.getSection()?.tileImage).into(image)

        name.setText(item.getTitle())

        // The author line is hidden rather than left empty when the item has no display name.
        if (item.getAuthorDisplayName() != null) {
            author.setText(Format.format(resources.getString(R.string.section_link_author_format), item.getAuthorDisplayName()))
            author.setVisibility(View.VISIBLE)
        } else {
            author.setVisibility(View.GONE)
        }

        val detailSectionLink = item.getDetailSectionLink()
        val sectionDescription = item.getSection()?.description
        // The description belongs to the item's section; it is hidden when that section has none.
        if (sectionDescription != null) {
            description.setText(sectionDescription)
            description.setVisibility(View.VISIBLE)
        } else {
            description.setVisibility(View.GONE)
        }

        followButton.setCompact(true)
        followButton.setInverted(true)
        // The button follows the user's section for the link, not the parent section.
        val linkSection = FlipboardManager.instance.user.getSectionForLink(detailSectionLink)
        val flintAd = item.getFlintAd()
        if (flintAd != null) {
            // The ad's metric values are applied to that section before it is handed to the
            // button.
            linkSection.applyMetricValues(flintAd.getMetricValues())
        }
        followButton.setSection(linkSection)
        followButton.setAd(flintAd)
        // The feed id is the parent section's remote id, even though the button acts on the linked
        // section.
        followButton.setFeedId(parentSection.remoteId)

        itemActionBar.setItem(parentSection, item)
        itemActionBar.setInverted(true)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        followButton.setFrom("section_item")
        // Visibility is decided once, at inflate. bindItem() never changes it.
        followButton.setVisibility(if (FlipboardManager.instance.user.isFollowingDisabled()) View.GONE else View.VISIBLE)
    }

    fun setIsFullBleed(fullBleed: Boolean) {
        // Padding is applied only when the caller asks for full bleed and the manager enables it;
        // otherwise it is reset to 0.
        val topPadding = if (fullBleed && FlipboardManager.instance.isFullBleedPaddingEnabled()) {
            resources.getDimensionPixelSize(R.dimen.full_bleed_top_padding)
        } else {
            0
        }
        contentContainer.setPadding(0, topPadding, 0, 0)
    }
}
