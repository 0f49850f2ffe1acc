/*
 * Plays one video of a section and lists the section's other videos under it. onCreate loads the
 * section only if it holds no items, keeps its items of type "video" as list items, and plays the
 * one named by "extra_item_id" or else the first. Each play first asks for a pre-roll ad off the
 * main thread and starts the stream only if that video is still current. It then rebuilds the list
 * around that video, and tapping a listed video calls play again.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.gui.board.AdHelper
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.model.VideoUrlItem
import flipboard.service.FlipboardManager
import flipboard.service.PrerollAdManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.util.LogMessage
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/** Plays a video of a section, with the section's other videos in a list beside it; a tap there plays that one. */
class VideoPlayerActivity : BaseActivity() {
    private lateinit var videoView: VideoView
    private val list by lazy { RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@VideoPlayerActivity) } }
    private var videos: List<VideoUrlItem<FeedItem>> = emptyList()
    private var section: Section? = null
    /**
     * Readable from outside but set only by play; it marks which video a pending ad result belongs
     * to.
     */
    var current: VideoUrlItem<FeedItem>? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        videoView = VideoView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // A VideoView without a video would take all the height it may; the list gets two thirds.
            addView(videoView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2f))
        })
        PrerollAdManager.registerForegroundListener()
        val section = FlipboardManager.instance.user.getSectionById(intent.getStringExtra(EXTRA_SECTION_ID), null, intent.getStringExtra(EXTRA_SECTION_TITLE), null, null, false)
        // Kept for play, which reads it for the ad request and the subtitle row. A section that
        // already has items is used without loading; otherwise it is loaded first.
        this.section = section
        (if (section.items.isEmpty()) SectionUpdater.load(section, false) else Observable.just(section))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ loaded ->
                videos = loaded.items.filter { it.type == "video" }.map(::toVideoItem)
                (videos.firstOrNull { it.id == intent.getStringExtra(EXTRA_ITEM_ID) } ?: videos.firstOrNull())?.let(::play)
            }, { alertHelper.showError(getString(R.string.generic_network_error)) })
    }

    private fun play(video: ValidItem<FeedItem>) {
        val playing = videos.first { it === video }
        PrerollAdManager.onVideoChanged()
        // Set before the ad request starts, so the identity check made when the result arrives can
        // tell whether this video is still the one chosen.
        current = playing
        // A pre-roll is asked for first (with the limit-ad-tracking setting); the IMA stand-in serves no ad, so the video then plays.
        AdHelper.fetchLimitAdTracking(this).subscribeOn(Schedulers.io())
            .flatMap { FlipboardManager.instance.isLimitAdTracking = it; PrerollAdManager.tryToLoadAd(section!!, playing.legacyItem) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { result ->
                LogMessage.MAIN.info("pre-roll for %s: %s", playing.id, result.reason)
                // If another video was chosen while the ad request ran, current no longer matches
                // and this result starts nothing; a video without a URL is never started.
                if (current === playing) playing.videoUrl?.let { videoView.setVideoURI(Uri.parse(it)); videoView.start() }
            }
        // Wraps the playing video so the list's first row can show its title.
        val info = VideoItem<FeedItem>().apply { id = playing.id; title = playing.title; this.video = playing; legacyItem = playing.legacyItem }
        // The rows are the current video's info, a "more videos" title, the section title as
        // subtitle (empty when there is no section), then every other video; five videos give
        // three text rows and four video rows.
        list.adapter = RowAdapter(listOf(CurrentVideoInfoItem(info), TitleItem(getString(R.string.video_player_more_videos)),
            SubtitleItem(section?.title ?: "")) + videos.filter { it !== playing }.map(::VideoUrlContentItem))
    }

    private inner class RowAdapter(val rows: List<ContentItem>) : RecyclerView.Adapter<FeedViewHolder>() {
        override fun getItemCount() = rows.size
        /**
         * The enum ordinal is the view type, so each kind of ContentItem maps to one kind of
         * holder.
         */
        override fun getItemViewType(position: Int) = rows[position].type.ordinal
        override fun onBindViewHolder(holder: FeedViewHolder, position: Int) = holder.bindItem(rows[position])
        /**
         * Video rows get a holder that calls play on tap; the current-video info, titles and
         * subtitles all share TextHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedViewHolder =
            if (viewType == ContentItemType.VIDEO_ITEM.ordinal) VideoViewHolder(parent) { play(it) } else TextHolder(TextView(parent.context))
    }

    /** Title (style 1), subtitle (style 2) and the playing video's title. */
    private class TextHolder(val text: TextView) : FeedViewHolder(text) {
        override fun bindItem(item: ContentItem) {
            // 12 dp at the sides and half that above and below; at density 2.0 that is 24 px and
            // 12 px.
            val pad = (12 * text.resources.displayMetrics.density).toInt()
            text.setPadding(pad, pad / 2, pad, pad / 2)
            // Style 2 text is 14 sp; everything else, including the current video's title, is 18
            // sp.
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (item is TextListItem && item.style == 2) 14f else 18f)
            // Any row that is not a TextListItem must be a CurrentVideoInfoItem, or the cast
            // throws.
            text.text = if (item is TextListItem) item.text else (item as CurrentVideoInfoItem).videoItem.title
        }
    }

    companion object {
        private const val EXTRA_SECTION_ID = "extra_section_id"
        private const val EXTRA_ITEM_ID = "extra_item_id"
        private const val EXTRA_SECTION_TITLE = "extra_section_title"

        @JvmStatic
        fun start(activity: Activity, sectionId: String, sectionTitle: String?, itemId: String?, navFrom: String) {
            activity.startActivity(Intent(activity, VideoPlayerActivity::class.java)
                .putExtra(EXTRA_SECTION_ID, sectionId).putExtra(EXTRA_SECTION_TITLE, sectionTitle).putExtra(EXTRA_ITEM_ID, itemId).putExtra("flipboard_nav_from", navFrom))
        }

        /** The list's view of a video item: its stream, cover, author link, length (0 = unknown) and date. */
        private fun toVideoItem(item: FeedItem) = VideoUrlItem<FeedItem>().apply {
            id = item.id
            type = item.type
            title = item.title
            legacyItem = item
            // The H.264 stream URL is preferred, and the site URL is used only when that is null.
            videoUrl = item.h264URL ?: item.videoSiteURL
            image = item.getAvailableImage()
            authorSectionLink = item.sectionLinks?.firstOrNull { it.type == "author" }
            // Values of 0 or below become null, both for the length here and for the date below.
            duration = item.duration.takeIf { it > 0 }
            dateCreated = item.dateCreated.takeIf { it > 0 }
        }
    }
}
