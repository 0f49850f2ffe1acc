package flipboard.util

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import flipboard.app.R

object SocialHelper {
    /**
     * Asks the user to share the app with friends: Share opens the system share sheet with
     * [shareText] (the message when null); [onShared] runs after the sheet was opened.
     */
    @JvmStatic
    fun showPrompt(activity: Activity, title: String, message: String, shareText: String?, onShared: Runnable?) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.share_button) { _, _ ->
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText ?: message)
                    activity.startActivity(Intent.createChooser(send, title))
                    onShared?.run()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }
}
