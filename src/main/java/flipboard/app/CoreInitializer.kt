package flipboard.app

import android.content.Context
import flipboard.widget.FlipboardWidgetManager

/** Builds the app-wide managers that background entry points (receivers) need; safe to call repeatedly. */
object CoreInitializer {
    private var initialized = false

    @JvmStatic
    @Synchronized
    fun initialize(context: Context) {
        if (initialized) return
        initialized = true
        FlipboardWidgetManager(context.applicationContext)
    }
}
