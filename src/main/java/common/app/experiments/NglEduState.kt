package common.app.experiments

import android.app.Activity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import core.app.features.ngl.NglEducation
import flipboard.app.R
import flipboard.service.AppPreferences

/** The one-time prompt that offers scroll mode to a reader still flipping. */
object NglEduState {
    private const val KEY_SEEN = "ngl_edu_seen"
    private const val KEY_SAVED_STATE = "ngl_edu_saved_state"

    fun setSeen(seen: Boolean) = AppPreferences.getSharedPreferences().edit().putBoolean(KEY_SEEN, seen).apply()

    /** The step the prompt was left at while open; null when none is pending. */
    fun setSavedState(state: String?) = AppPreferences.getSharedPreferences().edit().putString(KEY_SAVED_STATE, state).apply()

    /** Shows the prompt unless it was seen or scroll mode is on; true when shown. */
    @JvmStatic
    fun tryShowToggleEdu(activity: Activity): Boolean {
        if (activity.isFinishing || NglEducation.isNglEnabled() || AppPreferences.getSharedPreferences().getBoolean(KEY_SEEN, false)) {
            return false
        }
        setSeen(true)
        setSavedState("toggle_prompt")
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.ngl_edu_title)
            .setMessage(R.string.ngl_edu_message)
            .setPositiveButton(R.string.viewModeScroll) { _, _ -> NglEducation.setNglEnabled(true) }
            .setNegativeButton(R.string.viewModeFlip, null)
            .setOnDismissListener { setSavedState(null) }
            .show()
        return true
    }
}
