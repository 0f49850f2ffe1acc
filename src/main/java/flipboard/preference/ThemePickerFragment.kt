/*
 * Lists the ThemeSettings theme options as radio rows, checking the one currently selected and
 * leaving out options that need API 29 on older devices. All rows share one mutable holder for the
 * checked row. A click on any row unchecks the previous row and, if the choice differs, saves it
 * through ThemeSettings.
 */
package flipboard.preference

import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.util.ThemeSettings
import flipboard.util.ThemeSettings.ThemeOption
import kotlin.jvm.internal.Ref

class ThemePickerFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(this.context)
        val context = requireContext()

        val currentTheme = ThemeSettings.getSelectedTheme()
        // Holds the checked option so that selecting another one unchecks it
        val checkedRef = Ref.ObjectRef<RadioButtonPreference?>()
        checkedRef.element = null
        for (themeOption in ThemeOption.values()) {
            // Build.VERSION_CODES.Q is API 29, so on API 28 or below such options get no row.
            if (themeOption.requiresApi29 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) continue
            RadioButtonPreference(context).apply {
                setTitle(themeOption.displayNameResId)
                setChecked(themeOption == currentTheme)
                // If the current theme has no row, for example because it was skipped above, the
                // holder stays null and the first click just records the clicked row.
                if (isChecked) {
                    checkedRef.element = this
                }
                onPreferenceClickListener = ThemeOptionClickListener(this, themeOption, screen, context, currentTheme, checkedRef)
                setIconSpaceReserved(false)
                screen.addPreference(this)
            }
        }

        preferenceScreen = screen
    }

    private class ThemeOptionClickListener(private val radioPreference: RadioButtonPreference, private val themeOption: ThemeOption, screen: PreferenceScreen, context: Context, currentTheme: ThemeOption, private val checkedRef: Ref.ObjectRef<RadioButtonPreference?>) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            // Example: Dark is checked and Light is clicked. The holder points at Dark, so Dark is
            // unchecked and the holder now points at Light; a second click on Light changes
            // nothing here.
            if (checkedRef.element != radioPreference) {
                checkedRef.element?.setChecked(false)
                checkedRef.element = radioPreference
            }
            // The stored selection is read at click time, so setSelectedTheme is called only when
            // the choice actually differs.
            val theme = ThemeSettings.getSelectedTheme()
            if (theme != themeOption) {
                ThemeSettings.setSelectedTheme(themeOption)
            }
            return true
        }

    }
}
