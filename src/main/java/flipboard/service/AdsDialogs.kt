package flipboard.service

import android.app.Activity
import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.app.R

/** Dialogs about the account that block an action: ads consent, login, email confirmation. */
object AdsDialogs {
    private var loginPromptShown = false

    /**
     * Asks before personalized ads are turned on or off. On yes: onStart, the choice is stored in
     * the user's state, then onDone. On no: onCancel.
     */
    fun confirmAdsChange(context: Context, enable: Boolean, onStart: () -> Unit, onDone: () -> Unit, onCancel: () -> Unit) {
        var confirmed = false
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.ads_change_title)
            .setMessage(if (enable) R.string.ads_change_enable_message else R.string.ads_change_disable_message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                confirmed = true
                onStart()
                val manager = FlipboardManager.instance
                manager.user.setState(manager.user.stateCopy.apply { adsEnabled = enable })
                manager.user.save(manager.sharedPrefs)
                onDone()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { if (!confirmed) onCancel() }
            .show()
    }

    fun showLoginRequired(activity: Activity, from: String) {
        if (activity.isFinishing) return
        loginPromptShown = true
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.login_required_title)
            .setMessage(R.string.login_required_message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    fun showConfirmEmail(activity: Activity, sectionId: String, title: String?, email: String?, from: String, navFrom: String) {
        if (activity.isFinishing) return
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.confirm_email_title)
            .setMessage(activity.getString(R.string.confirm_email_message, email.orEmpty(), title ?: sectionId))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** The first resumed screen after the server asked for a new login shows the prompt once. */
    fun onActivityResumed(activity: Activity) {
        if (FlipboardManager.instance.user.loginRequired && !loginPromptShown) {
            showLoginRequired(activity, "resume")
        }
    }
}
