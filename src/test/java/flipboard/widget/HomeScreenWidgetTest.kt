/*
 * Drives a medium home-screen widget through Robolectric against a local content server. The first
 * test binds the widget to a followed Technology topic, waits for its headlines, taps it to check
 * the launch intent, picks Hourly in the widget settings to check the repeating alarm, then
 * deletes the widget and posts a section update to check that the view is no longer written. The
 * second test checks that after a boot the alarm waits only for what is left of the interval since
 * the last update.
 */
package flipboard.widget

import android.app.AlarmManager
import flipboard.app.waitFor
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.SystemClock
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import flipboard.app.R
import flipboard.app.TestServer
import flipboard.gui.board.HomeCarouselActivity
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRemoteEvent
import flipboard.service.ServiceEventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubserver.ContentServer
import java.util.concurrent.TimeUnit

/** A section on the home screen: its headlines from the server, a tap into the app, hourly refresh, removal. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenWidgetTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own server, and stop
     * frees it afterwards.
     */
    private val server: ContentServer = TestServer.start()

    @After
    fun stop() = server.stop()

    @Test
    fun sectionWidgetShowsItsHeadlinesRefreshesHourlyAndIsReleasedWhenRemoved() {
        val app = RuntimeEnvironment.getApplication()
        val manager = FlipboardManager.instance
        manager.completeFirstLaunch()
        manager.user.addSection(Section("topic/technology", "topic", "Technology", "flipboard", null, false))
        val appWidgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = appWidgets.createWidget(FlipboardWidgetMedium::class.java, R.layout.widget_initial)
        // The widget reads its section from the key made of its id followed by "Section", so this
        // must be written before onUpdate runs.
        FlipboardWidgetManager.prefs.edit().putString("${id}Section", "topic/technology").commit()
        // Called directly, as the launcher would, so the widget fetches and draws its section.
        appWidgets.getAppWidgetProviderFor(id).onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(id))
        // Reads the widget's current view on each call, so later redraws, or their absence, show
        // up.
        fun headlines() = appWidgets.getViewFor(id).findViewById<TextView>(R.id.widget_section_items)!!.text.toString()
        waitFor { headlines().startsWith("A phone that lasts a week on one charge\n") }
        assertEquals("Technology", appWidgets.getViewFor(id).findViewById<TextView>(R.id.widget_section_title)!!.text)

        // A click on the root runs the widget's pending intent, which Robolectric records as the
        // next started activity.
        appWidgets.getViewFor(id).findViewById<android.view.View>(R.id.widget_section_root)!!.performClick()
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, launch.component!!.className)
        assertEquals("widget", launch.getStringExtra("launch_from"))
        // The tap opens the home carousel at this section, not at the widget's own topic.
        assertEquals("auth/flipboard/coverstories", launch.getStringExtra("extra_home_carousel_target_section_id"))

        // Settings > widget: "Hourly" arms a repeating alarm one hour ahead.
        val intent = Intent(app, FLPreferenceActivity::class.java).putExtra("extra_target_screen", FLPreferenceActivity.TargetScreen.Widget.ordinal)
        // setup runs the activity through create, start and resume, so the preference fragment
        // exists before it is searched.
        val settings = Robolectric.buildActivity(FLPreferenceActivity::class.java, intent).setup().get()
        val screen = (settings.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat).preferenceScreen
        find(screen, app.getString(R.string.update_interval_hourly)).performClick()
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        val hour = TimeUnit.HOURS.toMillis(1)
        // Robolectric's clock moves only when told to, so now plus exactly one hour can be
        // compared without tolerance; the interval is one hour as well.
        assertEquals(listOf(AlarmManager.ELAPSED_REALTIME.toLong(), SystemClock.elapsedRealtime() + hour, hour),
            listOf(alarm.getType().toLong(), alarm.getTriggerAtMs(), alarm.getIntervalMs()))
        assertEquals(FlipboardWidgetManager.AlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)

        // Removed from the launcher: the section's widget is released and no longer redraws.
        appWidgets.getAppWidgetProviderFor(id).onDeleted(app, intArrayOf(id))
        // Clearing the text first makes any later redraw visible, because a redraw would refill
        // it.
        appWidgets.getViewFor(id).findViewById<TextView>(R.id.widget_section_items)!!.text = ""
        ServiceEventBus.eventBus.post(SectionRemoteEvent(manager.user, "topic/technology"))
        // Runs what the event posted to the main looper before the text is checked.
        ShadowLooper.idleMainLooper()
        assertEquals("", headlines())
    }

    @Test
    fun afterABootTheAlarmWaitsOnlyForTheRestOfTheInterval() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(FlipboardWidgetMedium::class.java, R.layout.widget_initial)
        val hour = TimeUnit.HOURS.toMillis(1)
        FlipboardWidgetManager.prefs.edit().clear().putLong("pref_key_widget_update_interval_millis", hour)
            .putLong("pref_key_last_widget_alarm_update", System.currentTimeMillis() - hour / 4).commit()
        FlipboardWidgetManager.AlarmReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // The 5 s tolerance covers the time that passes between reading the wall clock above and
        // the elapsed clock here.
        assertEquals((SystemClock.elapsedRealtime() + hour * 3 / 4).toDouble(), alarm.getTriggerAtMs().toDouble(), 5000.0)
    }

    /**
     * Depth-first search by title. firstNotNullOf throws when no child matches, so runCatching
     * turns a miss inside a nested group into null, and only a miss in the whole screen throws.
     */
    private fun find(group: PreferenceGroup, title: String): Preference = (0 until group.preferenceCount).map(group::getPreference)
        .firstNotNullOf { if (it.title == title) it else (it as? PreferenceGroup)?.let { g -> runCatching { find(g, title) }.getOrNull() } }
}
