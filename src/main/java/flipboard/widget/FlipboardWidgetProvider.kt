package flipboard.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import flipboard.app.CoreInitializer
import flipboard.service.SectionUpdater

/** Home-screen widget provider: binds each widget id to its section's FlipboardWidget, draws it and refreshes the section. */
abstract class FlipboardWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        CoreInitializer.initialize(context)
        val manager = FlipboardWidgetManager.instance
        manager.startObserving()
        appWidgetIds.map { manager.getOrCreateWidget(context, it) }.distinct().forEach {
            it.render()
            // The refreshed section is announced on the service bus, which redraws the widget.
            SectionUpdater.updateSection(it.section, showProgress = false, fromUserAction = false, limit = true)
        }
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
