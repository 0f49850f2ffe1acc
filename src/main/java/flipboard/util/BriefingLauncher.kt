package flipboard.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent

/** Hands the launch over to the companion briefing app, which declares this app's BRIEFING action. */
object BriefingLauncher {
    @JvmStatic
    fun launch(activity: Activity, navFrom: String, reason: String) {
        val intent = Intent(activity.packageName + ".action.BRIEFING")
                .putExtra("flipboard_nav_from", navFrom)
                .putExtra("launch_reason", reason)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            LogMessage.MAIN.error("No briefing app to launch (%s)", reason)
        }
    }
}
