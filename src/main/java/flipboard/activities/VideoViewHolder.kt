/*
 * Shows a video link in a list row, with its thumbnail, title, duration, publisher name and
 * avatar, and relative creation time. The holder gets its click callback once when it is created
 * and is then rebound to new items through bindItem.
 */
package flipboard.activities

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.core.ViewUtil
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoUrlItem
import flipboard.util.ImageLoader
import flipboard.util.StringUtil

class VideoViewHolder(
        parent: ViewGroup,
        onClickVideo: (ValidItem<FeedItem>) -> Unit
) : FeedViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.video_player_item_video, parent, false)) {
    private val mediaView: FLMediaView = itemView.findViewById(R.id.video_player_item_video_media)
    private val titleView: TextView = itemView.findViewById(R.id.video_player_item_video_title)
    private val durationView: TextView = itemView.findViewById(R.id.video_player_item_playback_duration)
    private val publisherNameView: TextView = itemView.findViewById(R.id.video_player_item_video_publisher_name)
    private val publisherAvatarView: FLMediaView = itemView.findViewById(R.id.video_player_item_video_publisher_avatar)
    private val timestampView: TextView = itemView.findViewById(R.id.video_player_item_video_timestamp)

    /**
     * Replaced on each bind. The click listener set in init reads it at click time, so it reports
     * the item currently bound, and bindItem must run before any click.
     */
    private lateinit var videoItem: VideoUrlItem<FeedItem>

    init {
        itemView.setOnClickListener { onClickVideo(videoItem) }
    }

    override fun bindItem(item: ContentItem) {
        // Only a VideoUrlContentItem is accepted; any other ContentItem fails the cast.
        with(item as VideoUrlContentItem) {
            this@VideoViewHolder.videoItem = item.videoItem
        }
        itemView.context.let { context ->
            ImageLoader.from(context).load(videoItem.image).into(mediaView)
            titleView.text = videoItem.title
            publisherNameView.text = videoItem.authorSectionLink?.title
            // The duration is formatted as elapsed seconds, so 125 becomes "02:05"; a missing
            // duration passes null to setTextOrHide.
            ViewUtil.setTextOrHide(durationView, videoItem.duration?.toLong()?.let {
                DateUtils.formatElapsedTime(it)
            })
            // The avatar view is set to GONE when the publisher link has no image, so a reused row
            // does not show the previous item's avatar.
            if (videoItem.authorSectionLink?.image != null) {
                publisherAvatarView.visibility = View.VISIBLE
                ImageLoader.from(itemView.context).circleCrop().load(videoItem.authorSectionLink?.image)
                        .into(publisherAvatarView)
            } else {
                publisherAvatarView.visibility = View.GONE
            }
            // With no creation date, null is passed, as for the duration.
            ViewUtil.setTextOrHide(timestampView, 
                    videoItem.dateCreated?.let { StringUtil.getRelativeTimeString(it, context, false) }
            )
        }
    }
}
