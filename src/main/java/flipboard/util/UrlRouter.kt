package flipboard.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle

object UrlRouter {
    /**
     * Opens [url] with whatever handles it: the app's own deep links (as the manifest declares
     * them) or a browser. A blank url does nothing; [extras] travel with the intent.
     */
    @JvmStatic
    fun openUrl(activity: Activity, url: String?, navFrom: String, extras: Bundle?) {
        if (url.isNullOrBlank()) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("flipboard_nav_from", navFrom)
        extras?.let { intent.putExtras(it) }
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            LogMessage.MAIN.error("No app can open %s", url)
        }
    }
}
