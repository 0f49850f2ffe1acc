/*
 * Sends ad tracking as fire-and-forget GET requests on the shared HTTP client. It adds query
 * parameters such as briefing, time_spent or user_initiated to the metric URL, then fires the ad's
 * tracking URL lists. Responses are closed unread and failures are only logged. openClickUrl
 * instead launches a view intent for the landing page.
 */
package flipboard.service

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import flipboard.model.Ad
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/** Reports ad impressions, clicks, time spent and events by requesting the ads' metric URLs. */
object AdTracker {
    enum class EventType { IMPRESSION }

    /**
     * Shared by every request: the response is closed so its connection can be reused, and a
     * failure is logged once and never retried.
     */
    private val ignore = object : Callback {
        override fun onFailure(call: Call, e: IOException) = Unit.also { Log.d("AdTracker", "tracking failed: ${e.message}") }
        override fun onResponse(call: Call, response: Response) = response.close()
    }

    private fun fire(url: String?, extra: Map<String, String> = emptyMap()) {
        // A null or unparsable URL is dropped silently.
        val parsed = url?.toHttpUrlOrNull() ?: return
        // Parameters are appended to any already there: a metric URL ending in ?id=1 plus
        // briefing=true ends in ?id=1&briefing=true.
        val withExtra = parsed.newBuilder().apply { extra.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
        FlipboardManager.instance.flapClient.okHttp.newCall(Request.Builder().url(withExtra).build()).enqueue(ignore)
    }

    @JvmStatic
    fun fireUrls(urls: List<String>) = urls.forEach { fire(it) }

    /** One metric of an ad (expand, rewind, pause, comment); prefetched ads report nothing yet. */
    @JvmStatic
    fun fireEvent(metricUrl: String?, ad: Ad?, userInitiated: Boolean, isPrefetch: Boolean) {
        if (!isPrefetch) fire(metricUrl, mapOf("user_initiated" to userInitiated.toString()))
    }

    fun fireImpression(metricUrl: String?, ad: Ad?, userInitiated: Boolean, isPrefetch: Boolean, thirdPartyAllowed: Boolean) {
        if (isPrefetch) return
        fire(metricUrl)
        // The metric URL fires in any case; the ad's own impression URLs fire only when third
        // parties are allowed.
        if (thirdPartyAllowed) ad?.impression_tracking_urls?.let(::fireUrls)
    }

    /** An ad was seen: its metric URL, then the ad's own tracking URLs. */
    fun trackEvent(metricUrl: String?, type: EventType, trackingUrls: List<String>?, fromBriefing: Boolean, ad: Ad, view: View?) {
        // EventType.IMPRESSION is sent as event=impression.
        fire(metricUrl, mapOf("event" to type.name.lowercase(), "briefing" to fromBriefing.toString()))
        trackingUrls?.let(::fireUrls)
    }

    fun trackClick(metricUrl: String?, clickTrackingUrls: List<String>?, ad: Ad?, fromBriefing: Boolean) {
        fire(metricUrl, mapOf("briefing" to fromBriefing.toString()))
        clickTrackingUrls?.let(::fireUrls)
    }

    fun trackTimeSpent(metricUrl: String, millis: Long, itemId: String?, sectionId: String?, fromBriefing: Boolean) {
        fire(metricUrl, mapOf("time_spent" to millis.toString(), "briefing" to fromBriefing.toString()))
    }

    /** Opens the ad's landing page in a browser. */
    fun openClickUrl(activity: Activity?, section: Section?, ad: Ad?, url: String?) {
        if (activity == null || url.isNullOrEmpty()) return
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: android.content.ActivityNotFoundException) {
            // When no app can handle the URL, the click is only logged.
            Log.w("AdTracker", "no browser for $url")
        }
    }
}
