/*
 * A Robolectric test checks that the launcher, on a fresh install, starts the first-launch screen
 * and finishes itself, and that the screen then shows its Get started text.
 */
package flipboard.app

import android.view.View
import flipboard.activities.FirstLaunchCategoryPickerActivity
import flipboard.activities.LaunchActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubserver.ContentServer

/** The start: the launcher on a fresh install routes to the first-launch screen, which shows its cover page. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * A server for each test instance, with the app's server URL setting pointing at it.
     */
    private val server: ContentServer = TestServer.start()

    @After
    fun stop() = server.stop()

    @Test
    fun freshInstallStartsOnTheFirstLaunchScreen() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val next = shadowOf(launch).nextStartedActivity
        assertEquals(FirstLaunchCategoryPickerActivity::class.java.name, next.component!!.className)
        assertTrue(launch.isFinishing)

        val firstLaunch = Robolectric.buildActivity(FirstLaunchCategoryPickerActivity::class.java, next).setup().visible().get()
        // Runs pending main-thread work so the cover page is laid out before its texts are read.
        ShadowLooper.idleMainLooper()
        val texts = visibleTexts(firstLaunch.window.decorView)
        // Prints the shown texts to the test output, which helps when the assertion below fails.
        println("First screen (" + firstLaunch.javaClass.simpleName + "): " + texts.joinToString(" | "))
        assertTrue(texts.contains(firstLaunch.getString(R.string.first_launch_get_started)))
    }

}
