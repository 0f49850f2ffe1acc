/*
 * Builds a settings screen in code with one switch per named debug log. Each switch starts from
 * the log's current on/off state and writes every change straight back to that log object.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import flipboard.util.LogMessage

/** Developer screen: turns the named debug logs on or off while the app runs. */
class DebugLogSettings : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        listOf("main", "widget", "preroll_video_ad_manager").forEach { name ->
            val log = LogMessage.create(name)
            screen.addPreference(SwitchPreferenceCompat(context).apply {
                title = name
                // Not persisted, so the log object is the only place the state lives; reopening
                // the screen reads it back through log.isEnabled.
                isPersistent = false
                isChecked = log.isEnabled
                setOnPreferenceChangeListener { _, newValue ->
                    log.isEnabled = newValue as Boolean
                    true
                }
                isIconSpaceReserved = false
            })
        }
        preferenceScreen = screen
    }
}
