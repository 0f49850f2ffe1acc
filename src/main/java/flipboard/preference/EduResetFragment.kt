/*
 * Builds a screen of four tappable rows, each wiping the stored state named in its title. Three
 * rows remove keys from the shared preferences returned by AppPreferences, and one resets
 * NglEduState instead. The second and fourth rows confirm with a snackbar.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.snackbar.Snackbar
import common.app.experiments.NglEduState
import flipboard.service.AppPreferences

class EduResetFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The screen is built in code and becomes the fragment's root only at the end, after every
        // row has been added.
        val screen = preferenceManager.createPreferenceScreen(context)

        Preference(context).apply {
            setTitle("Reset Reader View Edu state")
            onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                AppPreferences.getSharedPreferences().edit().run {
                    remove("reader_view_visited")
                    // apply writes to disk in the background, but the removal is visible in memory
                    // as soon as it returns.
                    apply()
                    true
                }
            }

            setIconSpaceReserved(false)
        }.let(screen::addPreference)

        Preference(context).apply {
            setTitle("Reset NGL Edu state")
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                NglEduState.setSeen(false)
                NglEduState.setSavedState(null)
                // view is null when the fragment has no view; the state is still cleared but no
                // snackbar is shown.
                view?.let {
                    Snackbar.make(it, "NGL Edu state cleared!", Snackbar.LENGTH_SHORT).show()
                }
                true
            }

            setIconSpaceReserved(false)
        }.let(screen::addPreference)

        Preference(context).apply {
            setTitle("Reset Paywall Indicator hint state")
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                AppPreferences.getSharedPreferences().edit().run {
                    remove("pref_key_auto_show_paywall_indicator_hint")
                    apply()
                }
                true
            }

            setIconSpaceReserved(false)
        }.let(screen::addPreference)

        Preference(context).apply {
            setTitle("Reset View History EDU")
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Both keys go in one edit, so a single apply removes them together.
                AppPreferences.getSharedPreferences().edit().run {
                    remove("view_history_edu_seen")
                    remove("view_history_home_edu_seen")
                    apply()
                }
                view?.let {
                    Snackbar.make(it, "View History EDU state cleared!", Snackbar.LENGTH_SHORT).show()
                }
                true
            }
            setIconSpaceReserved(false)
        }.let(screen::addPreference)

        preferenceScreen = screen
    }
}
