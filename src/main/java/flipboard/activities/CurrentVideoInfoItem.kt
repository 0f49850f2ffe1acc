/*
 * Wraps a video item as a content item of type CURRENT_VIDEO_INFO.
 */
package flipboard.activities

import flipboard.model.FeedItem
import flipboard.model.VideoItem

class CurrentVideoInfoItem(val videoItem: VideoItem<FeedItem>) : ContentItem(ContentItemType.CURRENT_VIDEO_INFO)
