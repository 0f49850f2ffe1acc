package flipboard.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.Section
import flipboard.service.SectionRemoteEvent
import flipboard.service.ServiceEventBus
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

/**
 * One section shown on the home screen, by every widget set to it: its title and latest
 * headlines, redrawn whenever the section is refreshed. A tap opens the app.
 */
class FlipboardWidget(private val context: Context, val section: Section) {
    private val updates = ServiceEventBus.eventBus.events()
        .filter { it is SectionRemoteEvent && it.remoteId == section.remoteId }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe { render() }

    init {
        render()
    }

    /** Stops redrawing; the manager drops the widget afterwards. */
    fun release() = updates.dispose()

    /** Draws every widget id set to this section: medium ones with four headlines, small ones with one. */
    fun render() {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val widgetManager = FlipboardWidgetManager.instance
        listOf(FlipboardWidgetMedium::class.java to 4, FlipboardWidgetSmall::class.java to 1).forEach { (provider, headlines) ->
            appWidgetManager.getAppWidgetIds(ComponentName(context, provider))
                .filter { widgetManager.getWidgetSectionId(it) == section.remoteId }
                .forEach { appWidgetManager.updateAppWidget(it, views(it, headlines)) }
        }
    }

    private fun views(widgetId: Int, headlines: Int): RemoteViews {
        val titles = section.items.mapNotNull { it.title?.takeIf(String::isNotBlank) }.take(headlines)
        // The app opens at cover stories, as HomeCarouselActivity does for launch_from=widget.
        val open = HomeCarouselActivity.createIntent(context, "widget", HomeCarouselActivity.HomeCarouselTarget.CoverStoriesTarget())
            .putExtra("launch_from", "widget")
        return RemoteViews(context.packageName, R.layout.widget_section).apply {
            setTextViewText(R.id.widget_section_title, section.title)
            setTextViewText(R.id.widget_section_items, if (titles.isEmpty()) context.getText(R.string.loading) else titles.joinToString("\n"))
            setOnClickPendingIntent(R.id.widget_section_root, PendingIntent.getActivity(context, widgetId, open, PendingIntent.FLAG_UPDATE_CURRENT))
        }
    }
}
