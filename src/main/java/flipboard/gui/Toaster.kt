/*
 * Shows messages as short toasts and errors as long ones, posted to the activity's UI thread;
 * nothing is shown once the activity is finishing.
 */
package flipboard.gui

import android.app.Activity
import android.widget.Toast

object Toaster {
    @JvmStatic
    fun showMessage(activity: Activity, message: String) = show(activity, message, Toast.LENGTH_SHORT)

    @JvmStatic
    fun showError(activity: Activity, message: String) = show(activity, message, Toast.LENGTH_LONG)

    private fun show(activity: Activity, message: String, length: Int) {
        if (!activity.isFinishing) activity.runOnUiThread { Toast.makeText(activity, message, length).show() }
    }
}
