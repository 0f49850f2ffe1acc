/*
 * Reads the bundled first-launch JSON once and keeps it in memory. getFirstLaunchConfig is
 * synchronized, so concurrent callers share one parse. A failed or incomplete read stores nothing
 * usable, so the next call tries again.
 */
package core.network.api

import android.util.Log
import com.google.gson.Gson
import flipboard.app.R
import flipboard.model.ConfigFirstLaunch
import flipboard.service.FlipboardManager

/** Configuration shipped with the app. */
object ConfigLoader {
    private var firstLaunch: ConfigFirstLaunch? = null

    /** The first-launch categories (res/raw/first_launch_config.json); null if it cannot be read. */
    @JvmStatic
    @Synchronized
    fun getFirstLaunchConfig(): ConfigFirstLaunch? {
        firstLaunch?.let { return it }
        return try {
            FlipboardManager.instance.appContext.resources.openRawResource(R.raw.first_launch_config).reader().use {
                // A parse without SectionsToChooseFrom counts as unreadable and yields null.
                Gson().fromJson(it, ConfigFirstLaunch::class.java)
            }?.takeIf { it.SectionsToChooseFrom != null }.also { firstLaunch = it }
        } catch (e: Exception) {
            Log.w("ConfigLoader", "first launch config unreadable", e)
            null
        }
    }
}
