/*
 * Wraps a video link as a VIDEO_ITEM content item; VideoViewHolder.bindItem expects this type.
 */
package flipboard.activities

import flipboard.model.FeedItem
import flipboard.model.VideoUrlItem

class VideoUrlContentItem(val videoItem: VideoUrlItem<FeedItem>) : ContentItem(ContentItemType.VIDEO_ITEM)
