/*
 * Asks ConnectivityManager for the active network on every call and reports whether it is
 * connected and of which kind.
 */
package flipboard.service

import android.content.Context
import android.net.ConnectivityManager

/** Answers whether the device is online, and how. */
class NetworkManager(private val context: Context) {
    @Suppress("DEPRECATION")
    private val info get() = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo

    @Suppress("DEPRECATION")
    fun isConnected() = info?.isConnected == true

    /** "wifi", "mobile", "other" or "none". */
    @Suppress("DEPRECATION")
    fun connectionType(): String = when (info?.takeIf { it.isConnected }?.type) {
        // A network that exists but is not connected also lands here, because takeIf turns it into
        // null.
        null -> "none"
        ConnectivityManager.TYPE_WIFI -> "wifi"
        ConnectivityManager.TYPE_MOBILE -> "mobile"
        else -> "other"
    }
}
