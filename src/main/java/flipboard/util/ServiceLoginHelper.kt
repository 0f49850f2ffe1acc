package flipboard.util

import android.app.Activity
import android.content.Intent
import flipboard.activities.ServiceLoginActivity
import flipboard.model.ConfigService
import flipboard.service.FlipboardManager

object ServiceLoginHelper {
    interface Callback {
        fun onResult(verified: Boolean, service: ConfigService)
    }

    /**
     * Verified at once when the user is already connected to [service]; otherwise opens that
     * service's sign-in screen and answers "not verified" (the user retries after signing in).
     */
    @JvmStatic
    fun requestLogin(activity: Activity, service: ConfigService, callback: Callback) {
        if (FlipboardManager.instance.user.isConnectedTo(service.id)) {
            callback.onResult(true, service)
            return
        }
        activity.startActivity(Intent(activity, ServiceLoginActivity::class.java)
                .putExtra("service", service.id)
                .putExtra("extra_usage_login_opened_from", "comment"))
        callback.onResult(false, service)
    }
}
