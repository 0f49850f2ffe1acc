/*
 * Holder for fetched feed items, with changeable cache-origin and completion flags.
 */
package flipboard.service

import flipboard.model.FeedItem

internal class FeedItemResult(
    val items: List<FeedItem>,
    var isFromCache: Boolean,
    var isComplete: Boolean = false
)
