package flipboard.service

import flipboard.model.FeedItem

/** Resolves wrapper items (posts, ad shells) to the item they stand for. */
object FeedItemResolver {
    @JvmStatic
    fun resolve(item: FeedItem?): FeedItem? = when {
        item == null -> null
        item.flintAd != null && item.refersTo != null -> item.refersTo
        else -> item
    }
}
