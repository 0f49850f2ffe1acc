package flipboard.util

import android.content.Context
import android.net.ConnectivityManager
import flipboard.service.FlipboardManager

object AutoplayUtil {
    /** Videos may play by themselves only on an unmetered connection (Wi-Fi), never on mobile data. */
    @JvmStatic
    fun isAllowed(): Boolean {
        val cm = FlipboardManager.instance.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
        @Suppress("DEPRECATION")
        return cm.activeNetworkInfo?.isConnected == true && !cm.isActiveNetworkMetered
    }
}
