package flipboard.gui.section.item

import android.view.View
import flipboard.model.FeedItem
import flipboard.service.Section

/** A feed item's view (or holder of one); the optional hooks have plain defaults. */
interface ItemView {
    val view: View
    val isSwipeable: Boolean
        get() = false

    fun getItem(): FeedItem

    fun bindItem(rootSection: Section?, parentSection: Section?, item: FeedItem?)

    fun setOnItemClickListener(pos: Int, listener: View.OnClickListener) {}

    fun canScrollOffset(offset: Int): Boolean = false

    fun canAdvanceBy(offset: Int): Boolean = false

    fun isInteractive(): Boolean = false

    fun isFullBleed(): Boolean = false

    fun setActionClickListener(component: Int, onClickListener: View.OnClickListener) {}

    fun setOnAdClickListener(component: Int, onClickListener: View.OnClickListener) {}

    /** Returns true when the view applied the padding. */
    fun setContentTopPadding(offset: Int): Boolean = false
}
