package flipboard.util

import flipboard.service.AppPreferences

/** Switches for features, on unless the settings file turns them off (e.g. from a debug screen). */
object FeatureFlags {
    @JvmStatic
    fun isAccountLoginEnabled(): Boolean = AppPreferences.getSharedPreferences().getBoolean("feature_account_login", true)

    /** The widget that can be pinned to the home screen (API 26+). */
    @JvmStatic
    fun useNewWidget(): Boolean = AppPreferences.getSharedPreferences().getBoolean("feature_new_widget", true)
}
