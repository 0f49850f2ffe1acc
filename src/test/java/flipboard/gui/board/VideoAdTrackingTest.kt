/*
 * One test feeds playback percentages to AdHelper.fireQuartileMetrics with percent-keyed metric
 * URLs and a VAST Tracking that points at the test server. It checks both the server's tracking
 * hits and the fired array, which is the only state carried between calls.
 */
package flipboard.gui.board

import com.google.gson.Gson
import flipboard.app.TestServer
import flipboard.model.AdMetricValues
import flipboard.model.Tracking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.ContentServer

/** A video ad's quartile tracking: each quartile's URLs go out once, however often playback reports it. */
@RunWith(RobolectricTestRunner::class)
class VideoAdTrackingTest {
    private val server: ContentServer = TestServer.start()

    @After
    fun stop() = server.stop()

    @Test
    fun firstQuartileFiresOnceAndAWrongPercentageFiresNothing() {
        val track = server.baseUrl + "track/"
        val metrics = Gson().fromJson("""{"playback_percent":{"0":"${track}p0","25":"${track}p25","50":"${track}p50"}}""", AdMetricValues::class.java)
        val vast = Tracking().apply {
            start = listOf("${track}start")
            firstQuartile = listOf("${track}q1")
            midpoint = listOf("${track}mid")
        }
        val fired = BooleanArray(5)
        fun playedTo(percent: Int) = AdHelper.fireQuartileMetrics(percentage = percent, metrics = metrics, trackingEvents = listOf(vast),
            firedQuartileMetrics = fired, isPrefetchModeEnabled = false, isThirdPartyTrackingAllowed = true)

        // 120 fires nothing and sets no flag.
        playedTo(120)
        assertEquals(listOf(false, false, false, false, false), fired.toList())
        playedTo(25)
        playedTo(25)
        // Reaching 25 twice sends start, the 0 and 25 metrics and the first quartile once each,
        // and midpoint is not reached.
        val expected = listOf("/track/p0", "/track/p25", "/track/q1", "/track/start")
        val end = System.currentTimeMillis() + 5000
        while (server.trackingHits.size < expected.size && System.currentTimeMillis() < end) Thread.sleep(20)
        // The extra wait lets a duplicate from the second call show up; the hits are sorted
        // because request order is not fixed.
        Thread.sleep(300)
        assertEquals(expected, server.trackingHits.sorted())
        assertTrue(fired[0] && fired[1] && !fired[2])
    }
}
