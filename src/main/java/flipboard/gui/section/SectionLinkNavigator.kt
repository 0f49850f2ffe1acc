package flipboard.gui.section

import android.content.Context
import flipboard.activities.SectionActivity
import flipboard.model.FeedSectionLink

/** Opens the section a link points to (a user, topic or magazine) on its section screen. */
class SectionLinkNavigator private constructor(private val link: FeedSectionLink?) {

    /** Does nothing for a missing link or one without a section id. */
    fun open(context: Context, navFrom: String) {
        val sectionId = link?.remoteid ?: return
        SectionActivity.open(context, sectionId, link.feedType, link.title, link.service, navFrom)
    }

    companion object {
        @JvmStatic
        fun forSectionLink(link: FeedSectionLink?) = SectionLinkNavigator(link)
    }
}
