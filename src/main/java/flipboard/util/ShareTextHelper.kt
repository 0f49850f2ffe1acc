package flipboard.util

import flipboard.model.FeedItem

object ShareTextHelper {
    /** "Title URL" of the item's primary item, either part left out when missing. */
    @JvmStatic
    fun getDefaultShareText(item: FeedItem): String {
        val primary = item.getPrimaryItem()
        return listOfNotNull(primary.getStrippedTitle()?.takeIf { it.isNotBlank() }, primary.sourceURL?.takeIf { it.isNotBlank() })
                .joinToString(" ")
    }
}
