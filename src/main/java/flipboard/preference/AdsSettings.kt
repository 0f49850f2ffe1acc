/*
 * Builds four list rows in code, one per override key, each offering "No Override" or a value from
 * 1 to 10.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat

/** Developer and partner ads screen: overrides of the ad spacing that the ad code reads ("-1" keeps the server value). */
class AdsSettings : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any row is added, so the chosen values are written to the
        // "flipboard_settings" file rather than the default preferences file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        val codes = arrayOf("-1") + (1..10).map { it.toString() }
        // Labels line up with codes by index: "-1" shows as "No Override", and "1" to "10" show as
        // themselves.
        val labels = arrayOf("No Override") + codes.drop(1)
        listOf(
            "pref_key_ad_insertion_range_override_flipping" to "Ad insertion range (flip)",
            "pref_key_ad_insertion_range_override_ngl" to "Ad insertion range (scroll)",
            "pref_key_ad_prep_override_flipping" to "Ad prep distance (flip)",
            "pref_key_ad_prep_override_ngl" to "Ad prep distance (scroll)"
        ).forEach { (prefKey, prefTitle) ->
            screen.addPreference(ListPreference(context).apply {
                key = prefKey
                title = prefTitle
                dialogTitle = prefTitle
                entries = labels
                entryValues = codes
                // An unset key shows as "No Override" until the user picks a value.
                setDefaultValue("-1")
                // The row's summary shows the label of the stored value, so an override is visible
                // without opening the dialog.
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                isIconSpaceReserved = false
            })
        }
        preferenceScreen = screen
    }
}
