package flipboard.util

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import flipboard.app.R
import flipboard.service.AppPreferences

/** The user's day/night choice, stored in the app settings and applied through AppCompatDelegate. */
object ThemeSettings {
    private const val KEY = "pref_key_day_night_mode"

    enum class ThemeOption(val nightMode: Int, @StringRes val displayNameResId: Int, val requiresApi29: Boolean) {
        DAY(AppCompatDelegate.MODE_NIGHT_NO, R.string.theme_option_day, false),
        NIGHT(AppCompatDelegate.MODE_NIGHT_YES, R.string.theme_option_night, false),
        SYSTEM(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, R.string.theme_option_system, true)
    }

    @JvmStatic
    fun getSelectedTheme(): ThemeOption {
        val stored = AppPreferences.getSharedPreferences().getString(KEY, null)
        return ThemeOption.values().firstOrNull { it.name == stored } ?: ThemeOption.DAY
    }

    @JvmStatic
    fun setSelectedTheme(option: ThemeOption) {
        AppPreferences.getSharedPreferences().edit().putString(KEY, option.name).apply()
        applySelectedTheme()
    }

    /** Applies the stored choice; called at app start and after each change. */
    @JvmStatic
    fun applySelectedTheme() = AppCompatDelegate.setDefaultNightMode(getSelectedTheme().nightMode)
}
