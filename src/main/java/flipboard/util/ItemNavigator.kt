/*
 * Opens a feed item after recording it as viewed, choosing a video player, a section screen or the
 * item's source URL based on its primary item.
 */
package flipboard.util

import android.app.Activity
import flipboard.model.FeedItem

object ItemNavigator {
    /** Opens an item: a section item opens its section, anything else its source page. */
    @JvmStatic
    fun openItem(activity: Activity, item: FeedItem, navFrom: String) {
        flipboard.history.ViewHistoryDependencies.recordViewed(item)
        val primary = item.getPrimaryItem()
        val section = primary.getSection()
        // A video without a section id falls through to the section and URL checks below.
        if (primary.type == "video" && section?.remoteid != null) {
            flipboard.activities.VideoPlayerActivity.start(activity, section.remoteid, section.title, primary.id, navFrom)
        } else if (primary.isSection() && section != null) {
            flipboard.gui.section.SectionLinkNavigator.forSectionLink(section).open(activity, navFrom)
        } else {
            UrlRouter.openUrl(activity, primary.sourceURL, navFrom, null)
        }
    }
}
