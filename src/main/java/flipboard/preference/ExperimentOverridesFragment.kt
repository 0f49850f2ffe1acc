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
        // The file name must be set before any keyed preference is added below, so that their
        // values are read from and written to "flipboard_settings".
        preferenceManager.apply { sharedPreferencesName = "flipboard_settings" }
        val screen = preferenceManager.createPreferenceScreen(context)
        // Every list defaults to "0", which is "No Override" in the hard-coded lists. Labels and
        // stored codes for the test-driven lists both come from one map, so the two arrays line up
        // index by index.
        ListPreference(context).apply {
            I0("pref_key_first_launch_experiment_override")
            U0("Override First Launch Experiment Treatment (638)")
            S0(ListPreference.a_2.b())
            i1("Override First Launch Experiment Treatment (638)")
            p1(FirstLaunchTest.overrideOptions.values.toTypedArray())
            q1(FirstLaunchTest.overrideOptions.keys.toTypedArray())
            z0("0")
            onPreferenceChangeListener = FirstLaunchOverrideListener(this)
            G0(false)
        }.let(screen::b1)

        ListPreference(context).apply {
            I0("pref_key_ftv_home_replace_experiment_override")
            U0("Override FTV Home Replace Experiment Treatment (689)")
            S0(ListPreference.a_2.b())
            i1("Override FTV Home Replace Experiment Treatment (689)")
            p1(FtvHomeReplaceTest.overrideOptions.values.toTypedArray())
            q1(FtvHomeReplaceTest.overrideOptions.keys.toTypedArray())
            z0("0")
            onPreferenceChangeListener = FtvHomeReplaceOverrideListener(this)
            G0(false)
        }.let(screen::b1)

        ListPreference(context).apply {
            I0("pref_key_briefing_conversions_require_account_creation_experiment_override")
            U0("Override Briefing Conversion Experiment Treatment (700)")
            S0(ListPreference.a_2.b())
            i1("Override Briefing Conversion Experiment Treatment (700)")
            p1(BriefingConversionsRequireAccountCreationTest.overrideOptions.values.toTypedArray())
            q1(BriefingConversionsRequireAccountCreationTest.overrideOptions.keys.toTypedArray())
            z0("0")
            onPreferenceChangeListener = BriefingConversionOverrideListener(this)
            G0(false)
        }.let(screen::b1)

        ListPreference(context).apply {
            I0("pref_key_magazine_carousel_override")
            U0("Override Magazine Carousel Experiment (682)")
            S0(ListPreference.a_2.b())
            i1("Override Magazine Carousel Experiment (682)")
            // Labels and codes pair by position: "No Override"→"0", "Not in experiment"→"1", "New
            // Design"→"3". No "2" is offered.
            p1(arrayOf("No Override", "Not in experiment", "New Design"))
            q1(arrayOf("0", "1", "3"))
            z0("0")
            G0(false)
            onPreferenceChangeListener = MagazineCarouselOverrideListener(this)
        }.let(screen::b1)

        // This list and the two after it have no change listener, so a pick is only stored;
        // nothing is reset and no change notice is sent.
        ListPreference(context).apply {
            I0("pref_key_view_history_override")
            U0("Override View History Experiment (692)")
            S0(ListPreference.a_2.b())
            i1("Override View History Experiment (692)")
            p1(arrayOf("No Override", "Control", "Show Search", "Show Badge", "Show EDU on home"))
            q1(arrayOf("0", "1", "3", "4", "5"))
            z0("0")
            G0(false)
        }.let(screen::b1)

        ListPreference(context).apply {
            I0("pref_key_like_feedback_override")
            U0("Override Like Feedback Experiment (702)")
            S0(ListPreference.a_2.b())
            i1(P())
            p1(arrayOf("No Override", "Control", "CTA Nav to Likes", "Link Nav to Likes", "CTA Follow Publisher"))
            q1(arrayOf("0", "1", "3", "4", "5"))
            z0("0")
            G0(false)
        }.let(screen::b1)

        ListPreference(context).apply {
            I0("pref_key_ad_pacing_override")
            U0("Override Ad Pacing Experiment (709)")
            S0(ListPreference.a_2.b())
            i1("Override Ad Pacing Experiment (709)")
            p1(arrayOf("No Override", "Control", "[1,4]", "[1,6]", "[2,5]"))
            q1(arrayOf("0", "1", "3", "4", "5"))
            z0("0")
            G0(false)
        }.let(screen::b1)

        preferenceScreen = screen
    }

    private class FirstLaunchOverrideListener(private val listPreference: ListPreference) : Preference.OnPreferenceChangeListener {
        /**
         * AndroidX calls this before it saves the new value, so any synchronous read of this
         * preference here still gets the old value.
         */
        override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
            UsageTracker.clear()
            // Tracking is cleared and experiment settings are marked unloaded before the app
            // manager is reset and refreshed.
            ExperimentSettings.setLoaded(false)
            AppManager.Companion.apply {
                getInstance().reset()
                getInstance().refresh()
            }
            val context = listPreference.w()
            ExperimentChangeNotifier.notifyChange(context, "Experiment treatment override changed")
            // Returning false would throw away the selection, so the new value would not be
            // stored.
            return true
        }
    }

    private class FtvHomeReplaceOverrideListener(private val listPreference: ListPreference) : Preference.OnPreferenceChangeListener {
        /**
         * This only sends the change notice. Unlike the first-launch and briefing listeners, it
         * does not clear tracking or reset the app manager.
         */
        override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
            val context = listPreference.w()
            ExperimentChangeNotifier.notifyChange(context, "Experiment treatment override changed")
            return true
        }
    }

    private class BriefingConversionOverrideListener(private val listPreference: ListPreference) : Preference.OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
            UsageTracker.clear()
            ExperimentSettings.setLoaded(false)
            AppManager.Companion.apply {
                getInstance().reset()
                getInstance().refresh()
            }
            val context = listPreference.w()
            ExperimentChangeNotifier.notifyChange(context, "Experiment treatment override changed")
            return true
        }
    }

    private class MagazineCarouselOverrideListener(private val listPreference: ListPreference) : Preference.OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
            val context = listPreference.w()
            ExperimentChangeNotifier.notifyChange(context, "Experiment treatment override changed")
            return true
        }
    }
}
