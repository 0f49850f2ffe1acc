package flipboard.service

import android.app.Activity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Plain alert dialogs. */
object AlertDialogs {
    /** An error with an OK button; the activity closes on dismiss when finishOnDismiss. */
    @JvmStatic
    fun showError(activity: Activity, title: String?, message: String?, finishOnDismiss: Boolean) {
        if (activity.isFinishing) return
        MaterialAlertDialogBuilder(activity).setTitle(title).setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { if (finishOnDismiss) activity.finish() }
            .show()
    }
}
