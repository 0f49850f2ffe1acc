/*
 * Builds a three-row screen in code: a storage location choice, a size limit choice, and a row
 * that empties the cache and shows how many megabytes it holds. The companion functions read the
 * location and size keys back through AppPreferences for the rest of the app, turning them into a
 * folder, a byte count and a line of text.
 */
package flipboard.preference

import android.content.Context
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.app.R
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import java.io.File

/** Where the content cache lives, how large it may grow, and a way to empty it. */
class CacheSettings : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        screen.addPreference(ListPreference(context).apply {
            key = KEY_LOCATION
            setTitle(R.string.cache_location_title)
            dialogTitle = title
            // Labels come from locationLabel, so any value other than "external" reads as internal
            // storage.
            entries = LOCATIONS.map { context.getString(locationLabel(it)) }.toTypedArray()
            entryValues = LOCATIONS
            setDefaultValue(LOCATIONS[0])
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            isIconSpaceReserved = false
        })
        screen.addPreference(ListPreference(context).apply {
            key = KEY_SIZE
            setTitle(R.string.cache_size_title)
            dialogTitle = title
            // Each size string, e.g. "256", is formatted as a number through cache_size_format for
            // its label.
            entries = SIZES.map { context.getString(R.string.cache_size_format, it.toInt()) }.toTypedArray()
            entryValues = SIZES
            // Defaults to "128", the same fallback cacheSizeBytes uses when nothing is stored.
            setDefaultValue(SIZES[1])
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            isIconSpaceReserved = false
        })
        screen.addPreference(Preference(context).apply {
            setTitle(R.string.cache_clear_title)
            summary = usedSummary(context)
            setOnPreferenceClickListener {
                // Deletes the folder's children, not the folder itself; listFiles returns null
                // when the folder is missing or unreadable, and then nothing is deleted.
                cacheDir(context).listFiles()?.forEach { it.deleteRecursively() }
                // Recomputes the used size after deleting, so the row shows the new total without
                // reopening the screen.
                summary = usedSummary(context)
                true
            }
            isIconSpaceReserved = false
        })
        preferenceScreen = screen
    }

    companion object {
        const val KEY_LOCATION = "cache_location"
        const val KEY_SIZE = "cache_size"
        private val LOCATIONS = arrayOf("internal", "external")
        private val SIZES = arrayOf("64", "128", "256", "512")

        private fun locationLabel(location: String?) =
            if (location == LOCATIONS[1]) R.string.cache_location_external else R.string.cache_location_internal

        /** The chosen cache folder; external storage falls back to internal when it is missing. */
        @JvmStatic
        fun cacheDir(context: Context): File {
            val external = AppPreferences.getSharedPreferences().getString(KEY_LOCATION, LOCATIONS[0]) == LOCATIONS[1]
            // When internal is chosen, the null from the if flows into the elvis, which picks
            // context.cacheDir.
            return (if (external) context.externalCacheDir else null) ?: context.cacheDir
        }

        /** The cache size limit in bytes. */
        @JvmStatic
        fun cacheSizeBytes(): Long =
            (AppPreferences.getSharedPreferences().getString(KEY_SIZE, SIZES[1])?.toLongOrNull() ?: 128L) * 1024 * 1024

        /** For example "Internal storage, 128 MB". */
        @JvmStatic
        fun getCacheSummary(): CharSequence {
            val context = FlipboardManager.instance.appContext
            val location = AppPreferences.getSharedPreferences().getString(KEY_LOCATION, LOCATIONS[0])
            val size = context.getString(R.string.cache_size_format, (cacheSizeBytes() / (1024 * 1024)).toInt())
            return "${context.getString(locationLabel(location))}, $size"
        }

        private fun usedSummary(context: Context): String {
            // Sums the sizes of all files below the folder, then floors to whole megabytes, so 1.9
            // MB shows as 1.
            val used = cacheDir(context).walkBottomUp().filter { it.isFile }.sumOf { it.length() }
            return context.getString(R.string.cache_used_format, used / (1024 * 1024))
        }
    }
}
