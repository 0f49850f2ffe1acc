package core.toolbox.util

import android.content.Context

/** The install referral link the store handed to the app, kept in its own preferences file. */
object PlayStoreReferral {
    private const val PREFS = "play_store_referral"
    private const val KEY = "referral_url"

    @JvmStatic
    fun getReferralUrl(context: Context): String =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null).orEmpty()

}
