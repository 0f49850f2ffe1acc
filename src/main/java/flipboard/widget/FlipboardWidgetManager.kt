/*
 * Manages the home-screen widgets of the medium and small providers, holding one FlipboardWidget
 * per section they show. Each widget id is mapped to a section id in the "widget_state"
 * preferences. Constructing the manager publishes it as the companion instance and subscribes to
 * session events. On any such event, every widget is replaced by a single cover-stories widget,
 * and all ids are re-pointed to it. removeWidgets drops widgets whose section no longer has an id
 * and unsubscribes once none remain. AlarmReceiver refreshes the widgets' sections on a repeating
 * alarm whose interval the companion stores.
 */
package flipboard.widget

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import common.events.SessionEvents
import common.prefs.readString
import flipboard.app.R
import flipboard.app.CoreInitializer
import flipboard.service.FlipboardManager
import flipboard.service.SectionUpdater
import flipboard.util.LogMessage
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

class FlipboardWidgetManager(private val context: Context) {
    val logger = LogMessage.create("widget")
    /**
     * Holds at most one entry per section remote id, since getOrCreateWidget looks entries up by
     * that id; widget ids sharing a section share one widget.
     */
    private val widgets: MutableList<FlipboardWidget> = mutableListOf()
    /**
     * Null means not subscribed; addSectionsObserver checks it so only one subscription exists at
     * a time.
     */
    private var sectionsObserver: Disposable? = null
    /**
     * Re-queried from AppWidgetManager on every read, with medium ids before small ones.
     */
    val widgetIds: IntArray
        get() {
            val widgetMediumIds = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, FlipboardWidgetMedium::class.java.name))
            val widgetSmallIds = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, FlipboardWidgetSmall::class.java.name))
            return widgetMediumIds + widgetSmallIds
        }
    // The section can be the cover stories or any user section.
    fun getWidgetSectionId(widgetId: Int): String? {
        return prefs.readString("${widgetId}Section")
                ?: FlipboardManager.instance.user.coverStories.remoteId
    }

    init {
        // The companion's setRefreshInterval and AlarmReceiver read this lateinit field, so they
        // need a manager to have been constructed first.
        instance = this
        addSectionsObserver()
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var instance: FlipboardWidgetManager

        /**
         * Created on first use from FlipboardManager's app context, not from the constructor's
         * context.
         */
        val prefs
                by lazy {
                    FlipboardManager.instance.appContext.getSharedPreferences("widget_state", Context
                            .MODE_PRIVATE)
                }

        fun setRefreshInterval(newInterval: UpdateInterval) {
            val millis = newInterval.intervalMillis
            prefs.edit().putLong("pref_key_widget_update_interval_millis", millis).apply()
            // The first alarm fires one full interval after now.
            if (millis > 0) instance.scheduleAlarm(millis)
        }

        fun getRefreshInterval(): UpdateInterval {
            // The default -1, and any value that matches neither constant, including 0, map to
            // NEVER.
            val millis = prefs.getLong("pref_key_widget_update_interval_millis", -1L)
            return when (millis) {
                UpdateInterval.HOURLY.intervalMillis -> UpdateInterval.HOURLY
                UpdateInterval.DAILY.intervalMillis -> UpdateInterval.DAILY
                else -> UpdateInterval.NEVER
            }
        }

        enum class UpdateInterval(val displayNameResId: Int, val intervalMillis: Long) {
            NEVER(R.string.update_interval_never, 0L),
            HOURLY(R.string.update_interval_hourly, TimeUnit.HOURS.toMillis(1)),
            /**
             * The DAILY interval is 12 hours in milliseconds.
             */
            DAILY(R.string.update_interval_daily, TimeUnit.HOURS.toMillis(12))
        }
    }

    /**
     * The context parameter shadows the field. When the user has no section with the stored id,
     * the new widget is built on cover stories.
     */
    fun getOrCreateWidget(context: Context, widgetId: Int): FlipboardWidget {
        val sectionId = getWidgetSectionId(widgetId)
        val user = FlipboardManager.instance.user
        return widgets.find {
            it.section.remoteId == sectionId
        } ?: FlipboardWidget(context, user.findSectionById(sectionId) ?: user.coverStories).apply {
            widgets.add(this)
        }
    }

    fun removeWidgets(removedWidgetIds: IntArray) {
        // Sections still shown by the remaining widget ids; ids with no stored section count as
        // cover stories through the fallback.
        val sectionsInUse = (widgetIds.toList() - removedWidgetIds.toList()).map {
            getWidgetSectionId(it)
        }.filterNotNull()
        // Removing through the iterator avoids modifying the list while iterating over it.
        widgets.listIterator().apply {
            while (hasNext()) {
                next().let {
                    if (it.section.remoteId !in sectionsInUse) {
                        it.release()
                        remove()
                    }
                }
            }
        }
        if (widgets.isEmpty()) {
            // Nulling the field lets startObserving subscribe again later.
            sectionsObserver?.apply {
                if (logger.isEnabled) {
                    Log.d(if (logger === LogMessage.MAIN) LogMessage.rootTag else "${LogMessage.rootTag}: ${logger.name}", "removeSectionsObserver")
                }
                dispose()
                sectionsObserver = null
            }
        }
    }

    fun startObserving() {
        addSectionsObserver()
    }

    /**
     * time is only the delay to the first fire; repeats use the stored interval.
     */
    fun scheduleAlarm(time: Long) {
        val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = "widget_alarm_update"
        }
        // The same intent and request code yield the same PendingIntent, so the cancel below
        // removes any earlier alarm.
        val pendingIntent = PendingIntent.getBroadcast(context, 8276, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val interval = getRefreshInterval().intervalMillis
        mgr.cancel(pendingIntent)
        // A stored interval of 0 or less leaves the alarm cancelled.
        if (interval > 0) {
            mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + time, interval, pendingIntent)
        }
    }

    private fun refreshWidgetSections() {
        widgets.forEach {
            it.release()
        }
        widgets.clear()

        widgetIds.let {
            // One cover-stories widget serves every id, so it is only created when at least one
            // widget exists.
            if (it.isNotEmpty()) {
                FlipboardManager.instance.user.coverStories.let { section ->
                    widgets.add(FlipboardWidget(context, section))
                    it.forEach { widgetId ->
                        prefs.edit().putString("${widgetId}Section", FlipboardManager.instance.user.coverStories.remoteId).apply()
                    }
                }
            }
        }
    }

    private fun addSectionsObserver() {
        if (sectionsObserver == null) {
            if (logger.isEnabled) {
                Log.d(if (logger === LogMessage.MAIN) LogMessage.rootTag else "${LogMessage.rootTag}: ${logger.name}", "addSectionsObserver")
            }
            // Every session event triggers the reset; the event's contents are not read.
            sectionsObserver = SessionEvents.getInstance().events().subscribe { event ->
                refreshWidgetSections()
                if (logger.isEnabled) {
                    Log.d(if (logger === LogMessage.MAIN) LogMessage.rootTag else "${LogMessage.rootTag}: ${logger.name}", "switch user / reset section")
                }
            }
        }
    }

    class AlarmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Initialization runs before the companion instance is touched.
            CoreInitializer.initialize(context)

            val instance = FlipboardWidgetManager.instance
            val action = intent.action
            var refreshInterval = FlipboardWidgetManager.getRefreshInterval().intervalMillis

            if (instance.widgetIds.isNotEmpty()
                    && refreshInterval > 0 && action != null && action.isNotBlank()) {
                var needUpdate = false
                if (action == Intent.ACTION_BOOT_COMPLETED || action == Intent.ACTION_USER_PRESENT) {
                    // Update now if a whole interval has passed since the last update, otherwise wait only for the rest of it.
                    val now = System.currentTimeMillis()
                    // With no stored time the elapsed time is 0, so the alarm is rescheduled a
                    // full interval ahead. Example: interval 1 hour, last update 20 minutes ago,
                    // so the next alarm fires in 40 minutes.
                    var time = FlipboardWidgetManager.prefs.getLong("pref_key_last_widget_alarm_update", now)

                    time = now - time
                    if (time >= refreshInterval) needUpdate = true
                    else { refreshInterval -= time; instance.scheduleAlarm(refreshInterval) }
                }
                if (needUpdate || action == "widget_alarm_update") {
                    // The timestamp is recorded before updating, so the next boot or unlock
                    // measures from now.
                    FlipboardWidgetManager.prefs.edit().putLong("pref_key_last_widget_alarm_update", System.currentTimeMillis()).apply()

                    if (FlipboardManager.instance.user.needsUpdate(refreshInterval)) {
                        FlipboardWidgetManager.instance.widgets.forEach {
                            SectionUpdater.updateSection(it.section, showProgress = true, fromUserAction = false, limit = true)
                        }
                        // Rescheduling restarts the repeating alarm from the current time.
                        instance.scheduleAlarm(refreshInterval)
                    }
                }
            }
        }
    }
}
