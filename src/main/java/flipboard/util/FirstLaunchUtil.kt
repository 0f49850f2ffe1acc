package flipboard.util

import android.app.Activity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager

object FirstLaunchUtil {
    /** Ends first launch with the picked categories followed, then opens home and closes [activity]. */
    @JvmStatic
    fun finishWithSelectedSections(activity: Activity) {
        val manager = FlipboardManager.instance
        manager.completeFirstLaunch()
        activity.startActivity(HomeCarouselActivity.createIntent(activity, "firstlaunch"))
        activity.finish()
    }
}
