package flipboard.gui.section

import android.content.Context
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.FeedSectionLink

/** Opens the section a link points to (a user, topic or magazine) in the home carousel. */
class SectionLinkNavigator private constructor(private val link: FeedSectionLink?) {

    /** Does nothing for a missing link or one without a section id. */
    fun open(context: Context, navFrom: String) {
        val sectionId = link?.remoteid ?: return
        context.startActivity(HomeCarouselActivity.createIntent(context, navFrom, HomeCarouselActivity.HomeCarouselTarget.SectionTarget(sectionId)))
    }

    companion object {
        @JvmStatic
        fun forSectionLink(link: FeedSectionLink?) = SectionLinkNavigator(link)
    }
}
