package flipboard.service.login

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import flipboard.activities.BaseActivity
import flipboard.app.R

/**
 * Stand-in for the platform's saved sign-ins (see [SocialLoginUtils]): no credential is stored, so
 * an email is never found there.
 */
class SocialLoginHelper(private val activity: BaseActivity) {
    /** Results of the credential screens; none are started here. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    /** Answers whether a saved sign-in exists for [email]. */
    fun verifyEmail(email: String, onResult: (Boolean) -> Unit) = onResult(false)

    /** Tells the user the sign-in for [email] changed, then calls [onDone] after [durationMs]. */
    fun showMessage(activity: Activity, email: String, password: String, durationMs: Int, onDone: () -> Unit) {
        Toast.makeText(activity, activity.getString(R.string.social_login_updated, email), Toast.LENGTH_LONG).show()
        Handler(Looper.getMainLooper()).postDelayed(onDone, durationMs.toLong())
    }
}
