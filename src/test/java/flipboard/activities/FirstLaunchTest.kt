/*
 * Robolectric tests walk the first-launch flow against a content server that each test instance
 * starts and stop() shuts down. Each step builds the next activity from the intent popped off the
 * application's (or picker's) shadow, so whatever the previous screen put in that intent reaches
 * the next one. settle advances the main looper and draws frames so pager flips finish, and
 * homePages opens home and reads each page's section id. Two tests swap the IO scheduler for a
 * TestScheduler so a referral lookup runs only when they trigger it.
 */
package flipboard.activities

import android.app.Activity
import flipboard.app.waitFor
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.viewpager2.widget.ViewPager2
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonParser
import flipboard.app.R
import flipboard.app.TestServer
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.FirstRunSection
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.URL
import java.time.Duration

/** First launch: cover, category tiles, Get started, favorites on the server, home. */
@RunWith(RobolectricTestRunner::class)
class FirstLaunchTest {
    /**
     * Started at construction; JUnit makes a new instance per test method, so each test gets its
     * own server and the app's server URL setting points at it.
     */
    private val server = TestServer.start()
    /**
     * Its shadow queues every started activity; nextStartedActivity pops them in start order and
     * returns null once the queue is empty.
     */
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() {
        // Resets before the next test so an IO scheduler handler installed by a referral test
        // doesn't leak into it.
        RxJavaPlugins.reset()
        server.stop()
    }

    @Test
    fun pickCategoriesGetStartedAndLandOnHome() {
        // On a fresh install the launcher starts the picker, whose intent is then used to build
        // it.
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val picker = Robolectric.buildActivity(FirstLaunchCategoryPickerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertTrue(picker.requireViewById<View>(R.id.first_launch_get_started).isShown)

        picker.requireViewById<View>(R.id.first_launch_get_started).performClick()
        // The click starts the flip to the category page, and settle runs it to its end so the
        // tiles are shown and the isShown filter below finds them.
        settle(picker)
        // Tiles are recognised by their FirstRunSection tag and keyed by remoteid, so a duplicate
        // remoteid would keep only the last view.
        val tiles = allViews(picker.window.decorView).filter { it.tag is FirstRunSection && it.isShown }.associateBy { (it.tag as FirstRunSection).remoteid }
        val next = picker.requireViewById<Button>(R.id.first_launch_next)
        // The config's preselected tiles start selected; taking them off leaves Next disabled.
        assertEquals(listOf("topic/technology", "topic/science"), tiles.filterValues { it.isSelected }.keys.toList())
        tiles.getValue("topic/technology").performClick()
        tiles.getValue("topic/science").performClick()
        // With both preselected tiles cleared, no tile is selected.
        assertFalse(next.isEnabled)
        tiles.getValue("topic/ai").performClick()
        assertTrue(next.isEnabled && tiles.getValue("topic/ai").isSelected)
        // Leaves two picks, topic/ai and topic/space.
        tiles.getValue("topic/space").performClick()

        next.performClick()
        // The login screen is started for a result from the picker, so the picker's shadow holds
        // it.
        val login = shadowOf(picker).nextStartedActivityForResult
        assertEquals(AccountLoginActivity::class.java.name, login.intent.component!!.className)
        val loginScreen = Robolectric.buildActivity(AccountLoginActivity::class.java, login.intent).setup().get()
        // first throws if no button carries the "not now" text.
        allViews(loginScreen.window.decorView).filterIsInstance<Button>().first { it.text.toString() == loginScreen.getString(R.string.account_login_not_now) }.performClick()
        // Robolectric doesn't deliver the result on its own, so the login screen's code and intent
        // are passed back to the picker by hand.
        shadowOf(picker).receiveResult(login.intent, shadowOf(loginScreen).resultCode, shadowOf(loginScreen).resultIntent)
        waitFor { picker.isFinishing }

        // Only the tiles still selected reach the favorites of user "0", and the deselected
        // technology and science don't.
        assertEquals(listOf("topic/ai", "topic/space"), serverFavorites("0"))
        // Drains every queued start, since home need not be the first one.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        // Home shows cover stories first, then the two picks.
        val picks = listOf("auth/flipboard/coverstories", "topic/ai", "topic/space")
        assertEquals(picks, homePages(started.first { it.component?.className == HomeCarouselActivity::class.java.name }))

        // Started again: the stored user's picks are home's pages.
        FlipboardManager(app)
        // With first launch done, the launcher now starts home directly, not the picker.
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val home = shadowOf(app).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, home.component!!.className)
        assertEquals(picks, homePages(home))
    }

    @Test
    fun failedReferralLookupKeepsThePicker() {
        val io = TestScheduler()
        // Queued IO work runs only at triggerActions, after the picker exists.
        RxJavaPlugins.setIoSchedulerHandler { io }
        // The launch reads this stored redirect and looks it up; the test expects this URL's
        // lookup to fail.
        AppPreferences.getSharedPreferences().edit().putString("key_playstore_flipit_redirect", "https://flip.it/unknown").commit()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val picker = Robolectric.buildActivity(FirstLaunchCategoryPickerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        io.triggerActions()
        // The lookup's answer is handed on before its call counts as finished.
        waitFor { FlipboardManager.instance.flapClient.okHttp.dispatcher.runningCallsCount() == 0 }
        // Delivers whatever the finished call posted to the main thread before checking the
        // picker.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(picker.isFinishing)
    }

    @Test
    fun coverViewCountIsOneCounterAcrossResumeAndFlips() {
        val picker = Robolectric.buildActivity(FirstLaunchCategoryPickerActivity::class.java).setup().get()
        picker.requireViewById<View>(R.id.first_launch_get_started).performClick()
        settle(picker)
        // Back from the categories returns to the cover, a second cover entry.
        picker.onBackPressed()
        settle(picker)
        // Resume on the cover, flip to the categories and back: one view counter for both paths.
        val events = ShadowLog.getLogsForTag("usage").map { it.msg.substringBefore(",method") }.filter { it.startsWith("firstlaunch.") }
        // Event strings are cut before ",method" and lose their "firstlaunch." prefix; the cover
        // exits with success=1 via Get started and the categories with success=0 via back, and
        // view_count goes 1, then 2.
        assertEquals(listOf("enter {nav_from=null,partner_id=null,type=cover,view_count=1", "exit {type=cover,success=1",
                "enter {type=category_selector", "exit {type=category_selector,success=0", "enter {type=cover,view_count=2"),
                events.map { it.substringAfter('.') })
    }

    @Test
    fun reminderIsScheduledOnlyWhileFirstLaunchIsPending() {
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // A picker destroyed while first launch is still pending leaves a reminder alarm
        // scheduled.
        Robolectric.buildActivity(FirstLaunchCategoryPickerActivity::class.java).setup().destroy()
        assertNotNull(alarms.nextScheduledAlarm)
        // Setting up another picker leaves no alarm scheduled.
        Robolectric.buildActivity(FirstLaunchCategoryPickerActivity::class.java).setup()
        assertNull(alarms.nextScheduledAlarm)
    }

    @Test
    fun referralAnswerLaterThanTwoSecondsIsIgnored() {
        val io = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { io }
        // Unlike the failing lookup above, this redirect resolves to the technology section.
        AppPreferences.getSharedPreferences().edit().putString("key_playstore_flipit_redirect", "https://flip.it/tech").commit()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // The same intent builds both pickers.
        val intent = shadowOf(app).nextStartedActivity

        val late = Robolectric.buildActivity(FirstLaunchCategoryPickerActivity::class.java, intent).setup().get()
        // The main looper moves 2001 ms, just past two seconds, before the IO work runs, so the
        // answer comes after the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001))
        io.triggerActions()
        waitFor { ShadowLog.getLogs().any { it.msg.contains("handle timeout") } }
        assertFalse(late.isFinishing)
        // Nothing was started for the late answer; startedActivities also empties the queue for
        // the check below.
        assertTrue(startedActivities().isEmpty())

        val inTime = Robolectric.buildActivity(FirstLaunchCategoryPickerActivity::class.java, intent).setup().get()
        // Triggered right away, the answer beats the timeout, so the picker finishes and opens the
        // section.
        io.triggerActions()
        waitFor { inTime.isFinishing }
        assertEquals("https://example.com/section/topic/technology", shadowOf(app).nextStartedActivity.dataString)
    }

    /** Runs the pager's flip animation to its end, as drawn frames would. */
    private fun settle(activity: Activity) {
        val decor = activity.window.decorView
        // createBitmap rejects a zero width or height, so each side is at least 1 pixel.
        val canvas = Canvas(Bitmap.createBitmap(maxOf(decor.width, 1), maxOf(decor.height, 1), Bitmap.Config.ARGB_8888))
        // 20 rounds of 50 ms give one second of looper time, each followed by a draw, as animation
        // frames are driven by drawing.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            decor.draw(canvas)
        }
    }

    /** Home's pages, each once its feed is in. */
    private fun homePages(intent: Intent): List<String> {
        // visible() attaches the window so the pager lays out its pages.
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup().visible().get()
        val pager = allViews(home.window.decorView).filterIsInstance<ViewPager2>().single()
        waitFor { pager.adapter!!.itemCount == 3 }
        // Each page is selected without smooth scrolling, and its id is read only once its feed
        // has items; waitFor fails after 10 s if a page never loads.
        return (0 until 3).map { pager.setCurrentItem(it, false); waitFor { home.getSection()!!.items.isNotEmpty() }; home.getSection()!!.remoteId }
    }

    /**
     * A start with no component maps to null.
     */
    private fun startedActivities() = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }.toList()

    /**
     * Asks the server directly for the user's carousel favorites and keeps the remoteid of each
     * result, in server order.
     */
    private fun serverFavorites(uid: String): List<String> =
            JsonParser().parse(URL(server.baseUrl + "v1/userstate/getCarouselFavorites/$uid").readText()).asJsonObject
                    .getAsJsonArray("results").map { it.asJsonObject.get("remoteid").asString }
}

/**
 * Depth-first and pre-order: each parent comes before its children, and the root is included.
 */
internal fun allViews(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()
