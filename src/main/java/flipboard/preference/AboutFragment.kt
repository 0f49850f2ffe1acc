/*
 * Builds its preference screen in code: one row showing the version and build, then two tappable
 * rows that open GenericActivity pages.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.activities.GenericActivity
import flipboard.app.R
import flipboard.service.FlipboardManager

/** Version, terms of use and licences. */
class AboutFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        val manager = FlipboardManager.instance
        screen.addPreference(Preference(context).apply {
            setTitle(R.string.product_and_version_title)
            // Joins the localized label with the manager's version name and build number, in the
            // form "label name, build".
            summary = "${getString(R.string.version)} ${manager.versionName}, ${manager.buildNumber}"
            // Drops the empty icon gutter so rows without icons line up with the left edge.
            isIconSpaceReserved = false
        })
        // GenericActivity pages: 1 = terms of use, 0 = licences.
        listOf(R.string.terms_of_use to GenericActivity.PANEL_TERMS, R.string.licenses to GenericActivity.PANEL_LICENSES).forEach { (titleId, page) ->
            screen.addPreference(Preference(context).apply {
                setTitle(titleId)
                // Returning true marks the click as handled, so the default preference action does
                // not also run.
                setOnPreferenceClickListener {
                    GenericActivity.start(context, page)
                    true
                }
                isIconSpaceReserved = false
            })
        }
        preferenceScreen = screen
    }
}
