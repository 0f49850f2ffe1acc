package flipboard.service.login

import android.app.Activity

/** Saved sign-ins (a platform credential store) are not part of this build. */
object SocialLoginUtils {
    @JvmStatic
    fun isSupported(activity: Activity): Boolean = false
}
