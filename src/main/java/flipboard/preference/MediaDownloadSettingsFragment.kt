/*
 * Builds a settings screen with one radio-style row per media download mode and checks the row for
 * the mode that is currently stored. The current mode is found by matching the stored key against
 * each enum entry's key, and Enabled is used when no entry matches. All rows share one
 * Ref.ObjectRef that holds the checked row. Each click listener unchecks the previous holder,
 * takes its place and persists its mode's key. The companion function repeats the same lookup so
 * callers can get the current mode's label without building the screen.
 */
package flipboard.preference

import android.content.Context
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.app.R
import flipboard.service.FlipboardManager
import kotlin.jvm.internal.Ref

class MediaDownloadSettingsFragment : PreferenceFragmentCompat() {

    companion object {
        @StringRes
        fun getCurrentDisplayNameResId(): Int {
            // For example, a stored key of "ondemand" gives OnDemand's display name, while a key
            // that matches no entry falls through to Enabled's.
            return (MediaDownloadMode.values().firstOrNull { mode -> mode.key == FlipboardManager.instance.getMediaDownloadSettings().getModeKey() }
                    ?: MediaDownloadMode.Enabled).displayNameResId
        }
    }

    /**
     * The key strings are what setModeKey stores and what the lookups compare against, so renaming
     * one makes existing stored values fall back to Enabled. Declaration order is the order of the
     * rows on screen.
     */
    private enum class MediaDownloadMode(val key: String, @StringRes val displayNameResId: Int) {
        Enabled("enabled", R.string.media_download_enabled),
        OnDemandVideoOnly("ondemand_video_only", R.string.media_download_ondemand_video_only),
        OnDemand("ondemand", R.string.media_download_ondemand),
        Disabled("disabled", R.string.media_download_disabled)
    }

    private class MediaDownloadClickListener(
        private val radioPreference: RadioButtonPreference,
        private val mode: MediaDownloadMode,
        prefScreen: PreferenceScreen,
        context: Context,
        selected: MediaDownloadMode,
        private val checked: Ref.ObjectRef<RadioButtonPreference>
    ) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            // Uncheck the previously selected option so only one stays checked
            if (checked.element != radioPreference) {
                // The safe call skips unchecking when no row was recorded as checked when the
                // screen was built.
                checked.element?.setChecked(false)
                checked.element = radioPreference
            }
            // The key is written on every click, even when the already checked row is clicked
            // again.
            FlipboardManager.instance.getMediaDownloadSettings().setModeKey(mode.key)
            return true
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.createPreferenceScreen(context).also { prefScreen ->
            val context = requireContext()
            // This is the same lookup as getCurrentDisplayNameResId, and it decides which row
            // starts checked.
            val selected = (MediaDownloadMode.values().firstOrNull { mode -> mode.key == FlipboardManager.instance.getMediaDownloadSettings().getModeKey() }
                    ?: MediaDownloadMode.Enabled)
            // A new holder is made on each build, so a screen's listeners only ever touch that
            // screen's rows.
            val checked = Ref.ObjectRef<RadioButtonPreference>()
            MediaDownloadMode.values().forEach { mode ->
                RadioButtonPreference(context).also { radioPreference ->
                    radioPreference.setTitle(mode.displayNameResId)
                    radioPreference.setChecked(mode == selected)
                    if (radioPreference.isChecked) {
                        // Seeding the holder here lets the first click uncheck the initially
                        // selected row.
                        checked.element = radioPreference
                    }
                    radioPreference.setOnPreferenceClickListener(MediaDownloadClickListener(radioPreference, mode, prefScreen, context, selected, checked))
                    radioPreference.setIconSpaceReserved(false)
                }.also { prefScreen.addPreference(it) }
            }
            setPreferenceScreen(prefScreen)
        }

    }
}
