package flipboard.util

import android.app.Activity
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.service.FlipboardManager

object ActivityUtil {
    /** Opens the magazine's section. */
    @JvmStatic
    fun openMagazine(activity: Activity, magazine: Magazine, navFrom: String) {
        val link = FeedSectionLink().apply {
            remoteid = magazine.remoteid
            feedType = "magazine"
            title = magazine.title
            image = magazine.image
        }
        SectionLinkNavigator.forSectionLink(link).open(activity, navFrom)
    }

    /** Runs the action that was left pending (e.g. across a login) once an activity is back in front. */
    @JvmStatic
    fun onActivityResumed(activity: Activity) {
        val manager = FlipboardManager.instance
        val action = manager.pendingAction ?: return
        manager.pendingAction = null
        activity.runOnUiThread(action)
    }
}
