/*
 * Builds a screen of seven drop-down lists that store experiment treatment overrides as strings in
 * the flipboard_settings preferences file, one key per experiment. Three lists take their labels
 * and values from the override maps of the test objects, and the rest use literal arrays. Four
 * lists carry a change listener that signals ExperimentChangeNotifier on a new pick. Two of those
 * first clear UsageTracker, mark ExperimentSettings unloaded and reset then refresh the AppManager
 * instance. The other three lists only store the pick.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import common.app.experiments.BriefingConversionsRequireAccountCreationTest
import common.app.experiments.FirstLaunchTest
import common.app.experiments.FtvHomeReplaceTest
import common.data.settings.ExperimentSettings
import flipboard.service.AppManager
import flipboard.util.UsageTracker

class ExperimentOverridesFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This is set before the screen and its lists are created, so every key below is read from
        // and written to this file rather than the default preferences file.
        preferenceManager.apply { sharedPreferencesName = "flipboard_settings" }
        val screen = preferenceManager.createPreferenceScreen(context)
        ListPreference(context).apply {
            setKey("pref_key_first_launch_experiment_override")
            setTitle("Override First Launch Experiment Treatment (638)")
            // SimpleSummaryProvider shows the label of the stored value as the row's summary, so
            // the active override is visible without opening the dialog.
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override First Launch Experiment Treatment (638)")
            // Labels and values come from the same map, so the label at each index pairs with the
            // key at that index; the key is what gets stored.
            setEntries(FirstLaunchTest.overrideOptions.values.toTypedArray())
            setEntryValues(FirstLaunchTest.overrideOptions.keys.toTypedArray())
            // Used when nothing is stored under the key yet.
            setDefaultValue("0")
            // The listener holds this ListPreference only to get a Context when the value changes.
            onPreferenceChangeListener = FirstLaunchOverrideListener(this)
            setIconSpaceReserved(false)
        }.let(screen::addPreference)

        ListPreference(context).apply {
            setKey("pref_key_ftv_home_replace_experiment_override")
            setTitle("Override FTV Home Replace Experiment Treatment (689)")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override FTV Home Replace Experiment Treatment (689)")
            setEntries(FtvHomeReplaceTest.overrideOptions.values.toTypedArray())
            setEntryValues(FtvHomeReplaceTest.overrideOptions.keys.toTypedArray())
            setDefaultValue("0")
            onPreferenceChangeListener = FtvHomeReplaceOverrideListener(this)
            setIconSpaceReserved(false)
        }.let(screen::addPreference)

        ListPreference(context).apply {
            setKey("pref_key_briefing_conversions_require_account_creation_experiment_override")
            setTitle("Override Briefing Conversion Experiment Treatment (700)")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override Briefing Conversion Experiment Treatment (700)")
            setEntries(BriefingConversionsRequireAccountCreationTest.overrideOptions.values.toTypedArray())
            setEntryValues(BriefingConversionsRequireAccountCreationTest.overrideOptions.keys.toTypedArray())
            setDefaultValue("0")
            onPreferenceChangeListener = BriefingConversionOverrideListener(this)
            setIconSpaceReserved(false)
        }.let(screen::addPreference)

        ListPreference(context).apply {
            setKey("pref_key_magazine_carousel_override")
            setTitle("Override Magazine Carousel Experiment (682)")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override Magazine Carousel Experiment (682)")
            // Labels and values pair by index: No Override stores 0, Not in experiment stores 1
            // and New Design stores 3.
            setEntries(arrayOf("No Override", "Not in experiment", "New Design"))
            setEntryValues(arrayOf("0", "1", "3"))
            setDefaultValue("0")
            setIconSpaceReserved(false)
            onPreferenceChangeListener = MagazineCarouselOverrideListener(this)
        }.let(screen::addPreference)

        ListPreference(context).apply {
            setKey("pref_key_view_history_override")
            setTitle("Override View History Experiment (692)")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override View History Experiment (692)")
            setEntries(arrayOf("No Override", "Control", "Show Search", "Show Badge", "Show EDU on home"))
            setEntryValues(arrayOf("0", "1", "3", "4", "5"))
            setDefaultValue("0")
            // No change listener here, so a pick is only stored under the key.
            setIconSpaceReserved(false)
        }.let(screen::addPreference)

        ListPreference(context).apply {
            setKey("pref_key_like_feedback_override")
            setTitle("Override Like Feedback Experiment (702)")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            // title was set two lines up, so the dialog reuses that text; this call must stay
            // after setTitle to pick it up.
            setDialogTitle(title)
            setEntries(arrayOf("No Override", "Control", "CTA Nav to Likes", "Link Nav to Likes", "CTA Follow Publisher"))
            setEntryValues(arrayOf("0", "1", "3", "4", "5"))
            setDefaultValue("0")
            setIconSpaceReserved(false)
        }.let(screen::addPreference)

        ListPreference(context).apply {
            setKey("pref_key_ad_pacing_override")
            setTitle("Override Ad Pacing Experiment (709)")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override Ad Pacing Experiment (709)")
            setEntries(arrayOf("No Override", "Control", "[1,4]", "[1,6]", "[2,5]"))
            setEntryValues(arrayOf("0", "1", "3", "4", "5"))
            setDefaultValue("0")
            setIconSpaceReserved(false)
        }.let(screen::addPreference)

        preferenceScreen = screen
    }

    private class FirstLaunchOverrideListener(private val listPreference: ListPreference) : Preference.OnPreferenceChangeListener {
        /**
         * androidx calls this before storing newValue and stores it only if this returns true, so
         * the steps below run while the old value is still in the file.
         */
        override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
            // Usage tracking is cleared and experiment settings are marked unloaded before the
            // reset and refresh, so the AppManager instance refreshes after that state has been
            // dropped.
            UsageTracker.clear()
            ExperimentSettings.setLoaded(false)
            AppManager.Companion.apply {
                getInstance().reset()
                getInstance().refresh()
            }
            val context = listPreference.context
            ExperimentChangeNotifier.notifyChange(context, "Experiment treatment override changed")
            // Returning true accepts the pick; false would keep the old value.
            return true
        }
    }

    private class FtvHomeReplaceOverrideListener(private val listPreference: ListPreference) : Preference.OnPreferenceChangeListener {
        /**
         * This only signals the change; unlike the first-launch listener, it does not touch
         * UsageTracker, ExperimentSettings or AppManager.
         */
        override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
            val context = listPreference.context
            ExperimentChangeNotifier.notifyChange(context, "Experiment treatment override changed")
            return true
        }
    }

    private class BriefingConversionOverrideListener(private val listPreference: ListPreference) : Preference.OnPreferenceChangeListener {
        /**
         * Same steps, in the same order, as FirstLaunchOverrideListener.
         */
        override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
            UsageTracker.clear()
            ExperimentSettings.setLoaded(false)
            AppManager.Companion.apply {
                getInstance().reset()
                getInstance().refresh()
            }
            val context = listPreference.context
            ExperimentChangeNotifier.notifyChange(context, "Experiment treatment override changed")
            return true
        }
    }

    private class MagazineCarouselOverrideListener(private val listPreference: ListPreference) : Preference.OnPreferenceChangeListener {
        /**
         * Same as FtvHomeReplaceOverrideListener: it only signals the change and accepts the
         * value.
         */
        override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
            val context = listPreference.context
            ExperimentChangeNotifier.notifyChange(context, "Experiment treatment override changed")
            return true
        }
    }
}
