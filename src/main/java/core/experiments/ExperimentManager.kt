package core.experiments

import android.content.Context
import flipboard.service.FlipboardManager

/** Experiment groups this install is in, as set on the developer experiments screen. */
object ExperimentManager {
    private val overrideKeys = linkedMapOf(
        638 to "pref_key_first_launch_experiment_override",
        689 to "pref_key_ftv_home_replace_experiment_override",
        700 to "pref_key_briefing_conversions_require_account_creation_experiment_override",
        682 to "pref_key_magazine_carousel_override",
        692 to "pref_key_view_history_override",
        702 to "pref_key_like_feedback_override",
        709 to "pref_key_ad_pacing_override"
    )

    /** "id:group" pairs joined by commas; "0" (no override) is left out. */
    @JvmStatic
    fun activeExperiments(): String {
        val prefs = FlipboardManager.instance.appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
        return overrideKeys.mapNotNull { (id, key) ->
            prefs.getString(key, "0")?.takeIf { it != "0" }?.let { "$id:$it" }
        }.joinToString(",")
    }
}
