package flipboard.app

import android.app.Application
import flipboard.service.AppManager
import flipboard.service.FlipboardManager
import flipboard.util.ThemeSettings

/** Creates the app's central state at process start, then fetches the server's app config. */
class FlipboardApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FlipboardManager(this)
        ThemeSettings.applySelectedTheme()
        CoreInitializer.initialize(this)
        AppManager.getInstance().refresh()
    }
}
