package flipboard.util

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import flipboard.app.R
import flipboard.service.AppPreferences
import flipboard.toolbox.usage.UsageEvent

/**
 * Location access for local topics: a one-time prompt on home, the app's permission settings
 * opened for a result, and the outcome logged when the user comes back.
 */
object ActivityResultUtil {
    private const val REQUEST_CODE = 7311
    private const val KEY_PROMPTED = "local_topics_prompt_shown"

    /** Runtime permissions (API 23+) are what the settings screen lets the user manage. */
    @JvmStatic
    fun isEnabled(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    private fun hasLocation(activity: Activity) =
            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Opens the app's permission settings; the answer comes back through [onActivityResult]. */
    @JvmStatic
    fun show(activity: Activity, navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.settings)
                .set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    /** Logs whether location access is on after the settings screen opened by [show] closes. */
    @JvmStatic
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, navFrom: String) {
        if (requestCode != REQUEST_CODE) return
        val action = if (hasLocation(activity)) UsageEvent.EventAction.toggle_on else UsageEvent.EventAction.toggle_off
        UsageEvent.create(action, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.settings)
                .set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
    }

    /** Asks once whether to turn on location for local topics; true when the prompt was shown. */
    @JvmStatic
    fun tryShowLocalTopicsPrompt(activity: Activity, navFrom: String): Boolean {
        val prefs = AppPreferences.getSharedPreferences()
        if (!isEnabled() || activity.isFinishing || hasLocation(activity) || prefs.getBoolean(KEY_PROMPTED, false)) return false
        prefs.edit().putBoolean(KEY_PROMPTED, true).apply()
        AlertDialog.Builder(activity)
                .setTitle(R.string.local_topics_prompt_title)
                .setMessage(R.string.local_topics_prompt_message)
                .setPositiveButton(R.string.local_topics_prompt_allow) { _, _ -> show(activity, navFrom) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        return true
    }
}
