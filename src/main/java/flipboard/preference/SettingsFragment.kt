/*
 * A settings screen built in code, not from XML. It has two compact, untitled categories: links to
 * terms, licenses and a web page plus an ads switch, then a reset entry. The ads switch does not
 * save its state itself; it delegates the change to AdsDialogs with callbacks that disable,
 * re-enable or revert the switch. Reset asks for confirmation before calling FlipboardManager.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.app.R
import flipboard.activities.GenericActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.service.AdsDialogs
import flipboard.service.FlipboardManager

class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(context)

        addMainSection(screen)
        addResetSection(screen)

        // The screen is attached after both sections are filled, so every preference exists when
        // the list first binds.
        setPreferenceScreen(screen)
    }

    private fun addMainSection(screen: PreferenceScreen) {
        val c = requireContext()

        FLPreferenceCategory(c).let { category ->
            category.setCompact(true)
            category.setIconSpaceReserved(false)
            screen.addPreference(category)

            Preference(c).apply {
                setTitle(R.string.terms_of_use)
                setOnPreferenceClickListener {
                    GenericActivity.start(c, GenericActivity.PANEL_TERMS)
                    true
                }
                setIconSpaceReserved(false)
                category.addPreference(this)
            }

            Preference(c).apply {
                setTitle(R.string.licenses)
                setOnPreferenceClickListener {
                    GenericActivity.start(c, GenericActivity.PANEL_LICENSES)
                    true
                }
                setIconSpaceReserved(false)

                category.addPreference(this)
            }

            Preference(c).apply {
                setTitle(R.string.web_page_title)
                // This preference has an intent and no click listener, so the library starts that
                // intent when it is tapped.
                setIntent(GenericFragmentActivity.buildIntent(c, getString(R.string.web_page_title), GenericFragmentActivity.FRAGMENT_ABOUT, "settings"))
                setIconSpaceReserved(false)

                category.addPreference(this)
            }

            SwitchPreferenceCompat(c).also { preference ->
                preference.setChecked(FlipboardManager.instance.user.stateCopy.adsEnabled)
                preference.setTitle(R.string.ads_setting)
                preference.setOnPreferenceClickListener {
                    // The switch has already toggled before this listener runs, so isChecked is
                    // the newly requested state. Turning ads off gives false here, and the revert
                    // callback sets it back to true.
                    val isChecked = preference.isChecked
                    AdsDialogs.confirmAdsChange(c, isChecked, {
                        // These three callbacks disable the switch, re-enable it, and put back the
                        // old checked state.
                        preference.setEnabled(false)
                    }, {
                        preference.setEnabled(true)
                    }, {
                        preference.setChecked(!isChecked)
                    })
                    // Returning true marks the click as handled.
                    true
                }
                preference.setIconSpaceReserved(false)

                category.addPreference(preference)
            }
        }
    }

    private fun addResetSection(screen: PreferenceScreen) {
        val context = requireContext()

        FLPreferenceCategory(context).let {
            it.setCompact(true)
            it.setIconSpaceReserved(false)
            screen.addPreference(it)

            Preference(context).also { preference ->
                preference.setTitle(R.string.reset)
                preference.setOnPreferenceClickListener {
                    // A new confirmation dialog is built on each tap; the title formats one string
                    // into another.
                    val builder = MaterialAlertDialogBuilder(context)
                    builder.setTitle(getString(R.string.reset_confirm_title, getString(R.string.reset_confirm_title_argument)))
                    builder.setMessage(R.string.reset_confirm_message)
                    builder.setPositiveButton(R.string.reset) { _, _ ->
                        FlipboardManager.instance.reset(activity)
                    }
                    // A null listener means Cancel only closes the dialog.
                    builder.setNegativeButton(R.string.cancel, null)
                    builder.show()
                    true
                }
                preference.setIconSpaceReserved(false)
                it.addPreference(preference)
            }
        }
    }
}
