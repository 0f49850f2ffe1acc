/*
 * Tests PrerollAdManager.tryToLoadAd, whose answer carries a reason and, when an ad may play, an
 * ad tag URI. The video-screen case runs VideoPlayerActivity and reads the reason from the log.
 * The other cases call tryToLoadAd directly after setting AccountService.config, which defaults()
 * resets before each test. The fetch case holds the io scheduler through RxJavaPlugins, so a
 * second load surely arrives while the first fetch runs. It then releases the scheduler and waits
 * until no fetch blocks a load.
 */
package flipboard.service

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import flipboard.activities.VideoPlayerActivity
import flipboard.app.TestServer
import flipboard.app.waitFor
import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent.PrerollReason
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubserver.ContentServer
import java.util.concurrent.TimeUnit

/** Whether a pre-roll ad may play before a section's video (asked by the video screen), and the ad tag it then plays. */
@RunWith(RobolectricTestRunner::class)
class PrerollAdTest {
    private val server: ContentServer = TestServer.start()
    /**
     * Shared by the tests; setting or clearing meta.adHints decides whether the section has an ad
     * unit.
     */
    private val section = Section("topic/technology", "topic", "Technology", "flipboard", null, false)
    private val video = FeedItem().apply { sourceURL = "https://tech.example.com/video" }

    @Before
    fun defaults() = AccountService.reset()

    @After
    fun stop() = server.stop()

    @Test
    fun theVideoScreenAsksForAPrerollWithTheLimitAdTrackingSettingThenPlays() {
        FlipboardManager.instance.completeFirstLaunch()
        // Set to true first, so the later assertFalse shows the video screen refreshed the
        // setting.
        FlipboardManager.instance.isLimitAdTracking = true
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity::class.java)
            .putExtra("extra_section_id", "video/featured").putExtra("extra_item_id", "vid-1")
        val activity = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().visible().get()
        val video = shadowOf(videoView(activity.window.decorView)!!)
        // The video URI is set asynchronously, so the test waits for it.
        waitFor { video.videoURIString != null }
        assertEquals("https://video.example.com/launch.mp4", video.videoURIString)
        // With the default config the answer is incompatible_app_version, and the video plays
        // without an ad.
        assertTrue(ShadowLog.getLogsForTag("AppLog").any { it.msg == "pre-roll for vid-1: incompatible_app_version" })
        // Without Play services the ad ID service's fallback holds: tracking is not limited.
        assertFalse(FlipboardManager.instance.isLimitAdTracking)
    }

    /**
     * Depth-first search for the first VideoView, the root included.
     */
    private fun videoView(view: View): VideoView? = view as? VideoView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { videoView(g.getChildAt(it)) } }

    @Test
    fun noPrerollPlaysWherePrerollsAreOff() {
        // With the reset config, the answer is incompatible_app_version and carries no tag.
        val result = PrerollAdManager.tryToLoadAd(section, video).blockingFirst()
        assertEquals(PrerollReason.incompatible_app_version, result.reason)
        assertNull(result.adTagUri)
    }

    @Test
    fun aFetchBlocksTheNextLoadUntilItEndsAndASectionWithoutAdUnitGetsNoTag() {
        section.meta.adHints = """{"unit_id":"/42/technology"}"""
        // Each load first sets prerollVideoMinAppVersion, so the load gets past the version check
        // that stops the case above.
        fun load() = AccountService.config.run { prerollVideoMinAppVersion = "4.0" }.let { PrerollAdManager.tryToLoadAd(section, video) }

        // The fetch waits on a held io scheduler, so the second load surely comes while it runs.
        val io = TestScheduler()
        // Every io scheduler use now goes to io, whose tasks run only when triggerActions is
        // called.
        RxJavaPlugins.setIoSchedulerHandler { io }
        val first = load().test()
        // The second load answers at once with pre_roll_fetch_in_progress while the first is held.
        assertEquals(PrerollReason.pre_roll_fetch_in_progress, load().blockingFirst().reason)
        // Reset before triggering, so work scheduled later uses the real io scheduler again.
        RxJavaPlugins.reset()
        io.triggerActions()
        first.await(5, TimeUnit.SECONDS)
        // The stub has no ad server, so the tag is the fallback one for the section's ad unit.
        assertEquals(PrerollReason.first_video, first.values().single().reason)
        // The ad unit appears URL-encoded in the tag, with each / written as %2F.
        assertTrue(first.values().single().adTagUri!!.contains("iu=%2F42%2Ftechnology"))

        // Without ad hints the section has no ad unit.
        section.meta.adHints = null
        val end = System.currentTimeMillis() + 5000
        var next = load().blockingFirst()
        // Loads repeat while the first fetch still blocks them, until another reason appears or
        // the five-second deadline passes.
        while (next.reason == PrerollReason.pre_roll_fetch_in_progress && System.currentTimeMillis() < end) next = load().blockingFirst()
        // This load ran its own fetch, which yields no tag for a section without an ad unit.
        assertEquals(PrerollReason.failed_to_create_tag, next.reason)
        // Once that fetch is over, nothing blocks a load any more.
        AccountService.reset()
        while (PrerollAdManager.tryToLoadAd(section, video).blockingFirst().reason == PrerollReason.pre_roll_fetch_in_progress) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }
}
