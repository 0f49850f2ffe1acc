package flipboard.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object WebUtil {
    /** Shows the web page [url] in a browser the user picks; [title] heads the picker. */
    @JvmStatic
    fun openUrl(context: Context, title: String, url: String?, navFrom: String) {
        if (url.isNullOrBlank()) return
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("flipboard_nav_from", navFrom)
        val chooser = Intent.createChooser(view, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(chooser)
        } catch (e: ActivityNotFoundException) {
            LogMessage.MAIN.error("No browser for %s", url)
        }
    }
}
