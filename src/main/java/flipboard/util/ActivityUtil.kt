package flipboard.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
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

    // Launch helpers of the settings screens.

    /** Opens the help page of a settings row's help [id] on the app's server; a null id does nothing. */
    @JvmStatic
    fun launch(activity: Activity, id: String?) =
            UrlRouter.openUrl(activity, id?.let { "${FlipboardManager.instance.flapClient.baseUrl}help/$it" }, "settings", null)

    /** Opens this app's page in the app store, or on the store's website when no store app is installed. */
    @JvmStatic
    fun openAppStore(activity: Activity) {
        val pkg = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")))
        } catch (e: ActivityNotFoundException) {
            UrlRouter.openUrl(activity, "https://play.google.com/store/apps/details?id=$pkg", "settings", null)
        }
    }
}
