/*
 * Builds a screen of two feature switches. They are stored under their keys in the
 * "flipboard_settings" prefs file, the same file that AppPreferences.getSharedPreferences opens.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat

/** Developer screen: switches for the features that FeatureFlags reads. */
class LabsSettings : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any switch is created and added, so each switch reads and writes this file
        // rather than the default prefs file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        listOf("feature_new_widget" to "New home screen widget", "feature_account_login" to "Account login").forEach { (prefKey, prefTitle) ->
            screen.addPreference(SwitchPreferenceCompat(context).apply {
                key = prefKey
                title = prefTitle
                // The switch shows as on while its key holds no stored value.
                setDefaultValue(true)
                isIconSpaceReserved = false
            })
        }
        preferenceScreen = screen
    }
}
