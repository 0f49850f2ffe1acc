package flipboard.util

import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink

object SectionLinks {
    /** The item's link of type "author", if it has one. */
    @JvmStatic
    fun getAuthorSectionLink(item: FeedItem): FeedSectionLink? = item.sectionLinks?.firstOrNull { it.type == "author" }
}
