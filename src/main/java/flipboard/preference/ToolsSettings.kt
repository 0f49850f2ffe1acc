/*
 * Builds a screen with two entries. One is an editable server address stored in
 * "flipboard_settings" under FlapClient.KEY_SERVER_URL, the key that FlapClient.baseUrl looks up
 * on each access. The other opens the dialog test fragment.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.app.R
import flipboard.service.FlapClient

/** Developer screen: the content server address, used from the next request on. */
class ToolsSettings : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        screen.addPreference(EditTextPreference(context).apply {
            key = FlapClient.KEY_SERVER_URL
            title = "Server address"
            dialogTitle = title
            // With nothing stored, the field shows the same default address that
            // FlapClient.baseUrl falls back to.
            setDefaultValue(context.getString(R.string.default_server_base_url))
            // The summary line shows the currently stored text.
            summaryProvider = EditTextPreference.SimpleSummaryProvider.getInstance()
            isIconSpaceReserved = false
        })
        screen.addPreference(Preference(context).apply {
            title = "Dialogs"
            fragment = DialogTestPreferenceFragment::class.java.name
            isIconSpaceReserved = false
        })
        preferenceScreen = screen
    }
}
