package core.toolbox.util

import android.content.Context
import flipboard.service.AppPreferences

/**
 * The install referral link the store handed to the app, kept in the app prefs until first launch
 * ends with a login (which removes it).
 */
object PlayStoreReferral {
    private const val KEY = "key_playstore_flipit_redirect"

    @JvmStatic
    fun getReferralUrl(context: Context): String =
            AppPreferences.getSharedPreferences().getString(KEY, null).orEmpty()

}
