/*
 * Tests put an ad into HomeCarouselActivity and check what it sends to the test server: tracking
 * hits, ad reports and their uploads. adItemInFeed builds an AdItemView from a Gson-parsed
 * FeedItem whose tracking URLs point at the server, binds it to a topic section, attaches it
 * inside a FrameLayout under the content view, and idles the main looper. openReportMenu and pick
 * drive the report dialog, while rows and texts read its TextViews depth-first. The remaining
 * tests use a seeded section feed and a reused AdItemHolder.
 */
package flipboard.gui.section.item

import android.view.View
import flipboard.app.waitFor
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.gson.Gson
import flipboard.app.R
import flipboard.app.TestServer
import flipboard.app.visibleTexts
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import stubserver.ContentServer
import java.util.concurrent.TimeUnit

/** An ad card in a section feed on the home screen: its tap, impression, time spent, verification and "report this ad". */
@RunWith(RobolectricTestRunner::class)
class AdItemTest {
    private val server: ContentServer = TestServer.start()

    @After
    fun stop() = server.stop()

    @Test
    fun adItemReportsImpressionAndTimeSpentAndItsReportButtonOpensTheReasons() {
        val adView = adItemInFeed()
        // Activating and then deactivating the view is expected to send the impression, the flint
        // impression pixel, and the viewed metric with the time spent.
        adView.setActive(true)
        adView.setActive(false)
        // substringBefore drops query strings so that only paths are compared.
        waitFor { server.trackingHits.map { it.substringBefore('?') }.containsAll(listOf("/track/impression", "/track/pixel", "/track/viewed")) }
        assertTrue(server.trackingHits.single { it.startsWith("/track/viewed") }.contains("time_spent="))

        val menu = openReportMenu(adView)
        val ctx = adView.context
        // The dialog shows its title and then the five reasons in this order; texts leaves out
        // blank ones.
        assertEquals(listOf(R.string.report_ad_title, R.string.report_ad_deceptive, R.string.report_ad_broken, R.string.report_ad_irrelevant,
            R.string.report_ad_inappropriate, R.string.report_ad_fake_story).map(ctx::getString), texts(menu))
    }

    @Test
    fun reportingWithAReasonFlagsTheAdAndUploadsScreenshotAdAndMetadata() {
        val adView = adItemInFeed()
        pick(adView, R.string.report_ad_deceptive)
        waitFor { server.uploads.isNotEmpty() }
        // There is one report so far; it is destructured into its id, which keys the uploads, and
        // its JSON body.
        val (id, report) = server.adReports.entries.single()
        // queryId comes from adHolder.ad and section from the bound section.
        assertEquals(listOf("q-7", "topic/technology", "deceptive"), listOf("queryId", "section", "type").map { report[it].asString })
        assertEquals("A better kettle", report.getAsJsonObject("ad")["title"].asString)
        val parts = server.uploads.getValue(id)
        assertEquals(setOf("screenshot.jpg", "ad.json", "metadata.json"), parts.keys)
        assertTrue(parts.getValue("screenshot.jpg").isNotEmpty())
        assertTrue(parts.getValue("ad.json").contains("\"id\":\"ad-1\""))
        // flintAdId carries the item's flint_ad_id.
        assertTrue(parts.getValue("metadata.json").contains("\"flintAdId\":\"f-1\""))

        // "Irrelevant" needs no screenshot: only the ad and its metadata go up.
        pick(adView, R.string.report_ad_irrelevant)
        waitFor { server.uploads.size == 2 }
        // Reads the uploads of the latest report, taken as the last report id.
        assertEquals(setOf("ad.json", "metadata.json"), server.uploads.getValue(server.adReports.keys.last()).keys)
    }

    @Test
    fun anAdCardInASeededFeedOpensItsPageAndTracksTheTap() {
        FlipboardManager.instance.completeFirstLaunch()
        val app = RuntimeEnvironment.getApplication()
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, HomeCarouselActivity.createIntent(app, "startup",
            HomeCarouselActivity.HomeCarouselTarget.SectionTarget("topic/technology"))).setup().visible().get()
        // The seeded technology feed holds an ad whose title the test waits for.
        waitFor { visibleTexts(home.window.decorView).contains("A kettle that boils in one minute") }
        adCard(home.window.decorView)!!.performClick()
        // The tap opens the ad's landing URL, recorded on the application's shadow, and the click
        // and click-pixel tracking follow.
        assertEquals("https://shop.example.com/kettle", shadowOf(app).nextStartedActivity.dataString)
        waitFor { server.trackingHits.map { it.substringBefore('?') }.containsAll(listOf("/track/click", "/track/click-pixel")) }
    }

    @Test
    fun aReusedAdHolderStartsNoVerificationForAnAdWithoutScripts() {
        FlipboardManager.instance.completeFirstLaunch()
        val activity = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().visible().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val section = Section("topic/technology", "topic", "Technology", "flipboard", null, false)
        fun ad(flintAd: String) = Gson().fromJson("""{"id":"ad-2","type":"ad","flintAd":$flintAd,
            "refersTo":{"id":"ad-2-story","type":"post","title":"A better kettle"}}""", FeedItem::class.java)
        val holder = AdItemHolder(activity, false)
        holder.bindItem(section, section, ad("""{"vendor_verification_scripts":["https://verify.example.com/v.js"]}"""))
        content.addView(holder.view)
        // The first ad carries a verification script, so attaching its view logs a session start.
        waitFor { ShadowLog.getLogsForTag("VerificationSession").any { it.msg.startsWith("start") } }
        content.removeView(holder.view)

        // Reused for an ad without scripts: showing it starts no session.
        holder.bindItem(section, section, ad("{}"))
        // Logs are cleared before the view is reattached, so only new VerificationSession messages
        // count.
        ShadowLog.clear()
        content.addView(holder.view)
        // Runs main-looper work due within the next 100 ms, which gives any session start time to
        // log.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("VerificationSession").map { it.msg })
    }

    private fun adCard(view: View): AdContainerView? = view as? AdContainerView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { adCard(g.getChildAt(it)) } }

    private fun adItemInFeed(): AdItemView {
        FlipboardManager.instance.completeFirstLaunch()
        val activity = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().visible().get()
        val section = Section("topic/technology", "topic", "Technology", "flipboard", null, false)
        // Ad hints with a unit id are set on the section before binding.
        section.meta.adHints = """{"unit_id":"/42/technology"}"""
        val track = server.baseUrl + "track/"
        val item = Gson().fromJson("""{"id":"ad-1","type":"ad","impressionValue":"${track}impression",
            "adHolder":{"ad":{"queryId":"q-7"}}, "adMetricValues":{"viewed":"${track}viewed"},
            "flintAd":{"flint_ad_id":"f-1","impressionValue":"${track}impression","impression_tracking_urls":["${track}pixel"]},
            "refersTo":{"id":"ad-1-story","type":"post","title":"A better kettle"}}""", FeedItem::class.java)
        val adView = AdItemView(activity)
        // A 300 by 250 AdManagerAdView is given to the view before bindItem.
        adView.publisherAdView = AdManagerAdView(activity).apply { setAdSizes(AdSize(300, 250)) }
        adView.bindItem(section, section, item)
        val feed = FrameLayout(activity).apply { addView(adView) }
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(feed)
        // Runs the work posted during binding and attaching.
        ShadowLooper.idleMainLooper()
        return adView
    }

    private fun openReportMenu(adView: AdItemView): View {
        // The report button is taken as the one child that is not the AdManagerAdView; single
        // throws unless there is exactly one.
        val reportButton = (0 until adView.childCount).map(adView::getChildAt).single { it !is AdManagerAdView }
        assertEquals(View.VISIBLE, reportButton.visibility)
        reportButton.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        return dialog.window!!.decorView
    }

    private fun pick(adView: AdItemView, reason: Int) {
        val menu = openReportMenu(adView)
        rows(menu).single { it.text == adView.context.getString(reason) }.performClick()
        // Choosing a reason dismisses the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    /**
     * Returns every TextView depth-first in child order.
     */
    private fun rows(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { rows(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(view: View) = rows(view).map { it.text.toString() }.filter { it.isNotBlank() }
}
