package flipboard.preference

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.resources.StringIds
import flipboard.activities.GenericActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.service.AdsDialogs
import flipboard.service.FlipboardManager

class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = G3().a(O0())

        // The main section is added before the reset section, so it appears first.
        addMainSection(screen)
        addResetSection(screen)

        R3(screen)
    }

    private fun addMainSection(screen: PreferenceScreen) {
        val c = requireContext()

        FLPreferenceCategory(c).let { category ->
            category.setCompact(true)
            category.G0(false)
            screen.b1(category)

            Preference(c).apply {
                T0(StringIds.terms_of_use)
                setOnPreferenceClickListener {
                    GenericActivity.start(c, 1)
                    true
                }
                G0(false)
                category.b1(this)
            }

            Preference(c).apply {
                T0(StringIds.licenses)
                setOnPreferenceClickListener {
                    GenericActivity.start(c, 0)
                    true
                }
                G0(false)

                category.b1(this)
            }

            Preference(c).apply {
                T0(StringIds.web_page_title)
                // This entry carries a prebuilt intent rather than a click listener like the
                // entries above.
                H0(GenericFragmentActivity.buildIntent(c, s1(StringIds.web_page_title), 2, "settings"))
                G0(false)

                category.b1(this)
            }

            SwitchPreferenceCompat(c).also { preference ->
                preference.c1(FlipboardManager.getInstance().getUserState().adsEnabled)
                preference.T0(StringIds.ads_setting)
                preference.setOnPreferenceClickListener {
                    // isChecked is captured before the dialog opens. The third callback uses that
                    // earlier value even if the switch changes meanwhile, so true gives false.
                    val isChecked = preference.b1()
                    AdsDialogs.confirmAdsChange(c, isChecked, {
                        preference.B0(false)
                    }, {
                        preference.B0(true)
                    }, {
                        preference.c1(!isChecked)
                    })
                    // The listener returns true on every path, so the click counts as handled
                    // whatever the dialog outcome.
                    true
                }
                preference.G0(false)

                category.b1(preference)
            }
        }
    }

    private fun addResetSection(screen: PreferenceScreen) {
        val context = requireContext()

        FLPreferenceCategory(context).let {
            it.setCompact(true)
            it.G0(false)
            screen.b1(it)

            Preference(context).also { preference ->
                preference.T0(StringIds.reset)
                preference.setOnPreferenceClickListener {
                    val builder = g.d.b.d.s.b(context)
                    builder.setTitle(getString(StringIds.reset_confirm_title, s1(StringIds.reset_confirm_title_argument)))
                    builder.f(StringIds.reset_confirm_message)
                    // Reset runs only from the positive button. The negative button has no
                    // listener.
                    builder.setPositiveButton(StringIds.reset) { _, _ ->
                        FlipboardManager.getInstance().reset(H0())
                    }
                    builder.setNegativeButton(StringIds.cancel, null)
                    builder.t()
                    true
                }
                preference.G0(false)
                it.b1(preference)
            }
        }
    }
}
