package core.app.features.ngl

import flipboard.service.AppPreferences

/** The reading mode: scroll ("NGL") when enabled, flip otherwise. */
object NglEducation {
    // The settings screen watches this key to refresh its view-mode summary.
    private const val KEY = "pref_key_ngl_toggle"

    @JvmStatic
    fun isNglEnabled(): Boolean = AppPreferences.getSharedPreferences().getBoolean(KEY, false)

    @JvmStatic
    fun setNglEnabled(enabled: Boolean) = AppPreferences.getSharedPreferences().edit().putBoolean(KEY, enabled).apply()
}
