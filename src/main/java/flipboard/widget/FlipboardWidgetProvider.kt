package flipboard.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import flipboard.app.CoreInitializer

/** Home-screen widget provider: binds each widget id to its section's FlipboardWidget and draws it. */
abstract class FlipboardWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        CoreInitializer.initialize(context)
        val manager = FlipboardWidgetManager.instance
        manager.startObserving()
        appWidgetIds.map { manager.getOrCreateWidget(context, it) }.distinct().forEach { it.render() }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        CoreInitializer.initialize(context)
        FlipboardWidgetManager.instance.removeWidgets(appWidgetIds)
    }
}

/** The larger widget: the section title and four headlines. */
class FlipboardWidgetMedium : FlipboardWidgetProvider()

/** The small widget: the section title and the top headline. */
class FlipboardWidgetSmall : FlipboardWidgetProvider()
