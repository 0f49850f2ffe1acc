package flipboard.service

import android.content.Context
import android.content.SharedPreferences

/** The app's SharedPreferences files. */
object AppPreferences {
    private val context: Context get() = FlipboardManager.instance.appContext

    /** The app's settings; the settings screens write to the same file. */
    @JvmStatic
    fun getSharedPreferences(): SharedPreferences = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)

    /** Settings that belong to the signed-in user. */
    @JvmStatic
    fun userPreferences(): SharedPreferences = context.getSharedPreferences("flipboard_user_settings", Context.MODE_PRIVATE)

    /** Facts about this installation (install source, promotion id). */
    @JvmStatic
    fun installPrefs(): SharedPreferences = context.getSharedPreferences("flipboard_install", Context.MODE_PRIVATE)
}
