package flipboard.app

import android.content.Context
import flipboard.widget.FlipboardWidgetManager

/** Builds the app-wide managers that background entry points (receivers) need; safe to call repeatedly. */
object CoreInitializer {
    /** The application the managers were built for; a new process (or test) builds them again. */
    private var initializedFor: Context? = null

    @JvmStatic
    @Synchronized
    fun initialize(context: Context) {
        if (initializedFor === context.applicationContext) return
        initializedFor = context.applicationContext
        FlipboardWidgetManager(context.applicationContext)
    }
}
