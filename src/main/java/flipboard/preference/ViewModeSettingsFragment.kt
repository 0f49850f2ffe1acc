/*
 * Offers two radio-style entries that choose between the flip and scroll view modes, stored as the
 * NglEducation enabled flag. The checked entry comes from isNglEnabled() when the screen is built.
 * A click writes the flag and submits a usage event. getSummary reads the same flag to pick the
 * current mode's string resource.
 */
package flipboard.preference

import android.content.Context
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import core.app.features.ngl.NglEducation
import flipboard.app.R
import flipboard.toolbox.usage.UsageEvent

class ViewModeSettingsFragment : PreferenceFragmentCompat() {

    companion object ViewModeSettingsCompanion {
        /**
         * Returns a string resource id rather than text: Scroll's id when the flag is on,
         * otherwise Flip's.
         */
        fun getSummary(): Int {
            return if (NglEducation.isNglEnabled()) ViewMode.Scroll.displayNameResId else ViewMode.Flip.displayNameResId
        }
    }

    private enum class ViewMode(val displayNameResId: Int) {
        Flip(R.string.viewModeFlip),
        Scroll(R.string.viewModeScroll),
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen: PreferenceScreen = preferenceManager.createPreferenceScreen(context)
        val context: Context = requireContext()

        val currentMode: ViewMode = if (NglEducation.isNglEnabled()) ViewMode.Scroll else ViewMode.Flip
        // This is a local shared by both click listeners, which tracks the checked entry across
        // clicks.
        var selectedPreference: CheckBoxPreference? = null

        for (mode in ViewMode.values()) {
            val preference = RadioButtonPreference(context).apply {
                setTitle(mode.displayNameResId)
                isChecked = mode == currentMode
                if (isChecked) {
                    selectedPreference = this
                }
                setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                    override fun onPreferenceClick(pref: Preference): Boolean {
                        // Clicking the entry that is already selected leaves the checks alone but
                        // still writes the flag and logs an event. Example: with the flag off,
                        // Flip is checked. Clicking Scroll unchecks Flip, selects Scroll, sets the
                        // flag to true and logs toggle_on.
                        val changed = (selectedPreference != this@apply)
                        if (changed) {
                            selectedPreference?.isChecked = false
                            selectedPreference = this@apply
                        }
                        NglEducation.setNglEnabled(mode == ViewMode.Scroll)
                        val event = UsageEvent.create(
                            if (mode == ViewMode.Scroll) UsageEvent.EventAction.toggle_on else UsageEvent.EventAction.toggle_off,
                            UsageEvent.EventCategory.general
                        )
                        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.ngl_opt_in_settings)
                        event.submit(true)
                        return true
                    }
                })
                setIconSpaceReserved(false)
            }
            screen.addPreference(preference)
        }

        preferenceScreen = screen
    }
}
