package toolbox.usage

import android.app.Activity
import flipboard.activities.BaseActivity
import flipboard.toolbox.usage.UsageEvent

/** Logs which screen is shown and where the user came from. */
object NavigationTracker {
    @JvmStatic
    fun onScreenShown(activity: Activity, screen: String) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, screen)
            .set(UsageEvent.CommonEventData.nav_from, (activity as? BaseActivity)?.getNavSource())
            .submit()
    }
}
