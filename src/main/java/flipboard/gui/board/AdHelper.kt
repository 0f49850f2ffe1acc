package flipboard.gui.board

import android.content.Context
import android.util.Log
import android.view.View

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import core.ads.AdVideoEventListener
import core.ads.VideoMetrics
import core.experiments.ExperimentManager
import core.json.JsonHelper
import flipboard.app.R
import core.util.IntentExtras
import core.util.ScreenUtil
import core.util.observeOnMain
import core.util.subscribeIo
import core.util.rx.ObserverAdapter
import flipboard.activities.BaseActivity
import flipboard.app.ConsentManager
import flipboard.app.screenshot.ScreenshotUtil
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.AdReportingBody
import flipboard.model.AdUnit
import flipboard.model.FeedItem
import flipboard.model.Tracking
import flipboard.service.AccountService
import flipboard.service.AdTracker
import flipboard.service.AppPreferences
import flipboard.service.AutoplayPreferences
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AdHintsParser
import flipboard.util.AutoplayUtil
import flipboard.util.BottomSheetMenu
import flipboard.util.ErrorReporter
import flipboard.util.LogMessage
import flipboard.gui.Toaster
import flipboard.util.UiUtil

import io.reactivex.rxjava3.core.Observable

import java.util.Optional

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import java.io.File
import java.io.IOException
import java.util.Locale

object AdHelper {
    private val log = LogMessage.create(this::class.java.simpleName)
    private var limitAdTracking: Optional<Boolean> = Optional.empty()
    private var failureCount = 0

    @JvmStatic
    val adInsertionRangeFlipping: Int
        get() {
            val insertionRangeOverride = AppPreferences.getSharedPreferences().getString("pref_key_ad_insertion_range_override_flipping", "-1")?.toInt() ?: -1
            return if (insertionRangeOverride > -1) insertionRangeOverride else AccountService.config.adInsertionRange.coerceAtLeast(1)
        }

    @JvmStatic
    val adInsertionRangeNgl: Int
        get() {
            val insertionRangeOverride = AppPreferences.getSharedPreferences().getString("pref_key_ad_insertion_range_override_ngl", "-1")?.toInt() ?: -1
            return if (insertionRangeOverride > -1) insertionRangeOverride else AccountService.config.adInsertionRangeNGL.coerceAtLeast(1)
        }

    @JvmStatic
    val adPrepFlipping: Int
        get() {
            var prepOverride = AppPreferences.getSharedPreferences().getString("pref_key_ad_prep_override_flipping", "-1")?.toInt() ?: -1
            return if (prepOverride > -1) prepOverride else AccountService.config.adPrep
        }

    val adPrepNgl: Int
        get() {
            var prepOverride = AppPreferences.getSharedPreferences().getString("pref_key_ad_prep_override_ngl", "-1")?.toInt() ?: -1
            return if (prepOverride > -1) prepOverride else AccountService.config.adPrepNGL
        }

    @JvmStatic
    fun buildAdRequestParams(ngl: Boolean, isAdvertiserBrandSafetyEnabled: Boolean, adPosition: Int,
                             autoplayVideo: Boolean, adUnit: AdUnit?, adBrandSafetyTheme: BrandSafetyTargeting?,
                             isBrandSafetyFill: Boolean): Map<String, Any> {
        val params = adUnit?.kvs?.toMutableMap() ?: mutableMapOf()
        params["ngl"] = if (ngl) "1" else "0"
        params["ad_position"] = adPosition

        val autoplayVideoOk = if (AutoplayPreferences.isEnabled() && AutoplayUtil.isAllowed() && autoplayVideo) "1" else "0"
        params["autoplay_video_ok"] = autoplayVideoOk
        if (shouldEnableBrandSafety(isAdvertiserBrandSafetyEnabled)) {
            params["brand_safety"] = "1"
        }
        if (adBrandSafetyTheme != null) {
            if (adBrandSafetyTheme.brandSafetyTags.isNotEmpty()) {
                params["brand_safety_tags"] = adBrandSafetyTheme.brandSafetyTags
            }
            if (adBrandSafetyTheme.keywords.isNotEmpty()) {
                params["keywords"] = adBrandSafetyTheme.keywords
            }
            if (adBrandSafetyTheme.adjacentTopics.isNotEmpty()) {
                params["adjacent_topics"] = adBrandSafetyTheme.adjacentTopics
            }
            if (adBrandSafetyTheme.contentUrls.isNotEmpty()) {
                params["content_urls"] = adBrandSafetyTheme.contentUrls
            }
        }
        if (isBrandSafetyFill) {
            params["brand_safety_fill"] = "1"
        }
        params["connection"] = FlipboardManager.instance.networkManager.connectionType()
        params["experiments"] = ExperimentManager.activeExperiments()
        if (ScreenUtil.isBundleInstall(FlipboardManager.instance.appContext)) {
            params["bundle_status"] = "1"
        }
        val flipPromoId = if ("play-store" == "galaxy-store") "galaxystore" else AppPreferences.installPrefs().getString("install_promotion_id", null)
        if (flipPromoId != null) {
            params["promotion"] = flipPromoId
        }
        ConsentManager.usPrivacyString()?.let { params["us_privacy"] = it }
        return params
    }

    /**
     * Attempt to request the value of limitAdTracking. If not present,
     * a max of 3 attempts are made
     * before quitting and returning a value of false.
     */
    fun fetchLimitAdTracking(context: Context): Observable<Boolean> {
        return Observable.just(limitAdTracking).map {
            if (!it.isPresent) {
                if (failureCount < 3) {
                    try {
                        val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                        limitAdTracking = Optional.of(adInfo.isLimitAdTrackingEnabled)
                    } catch (e: Exception) {
                        failureCount += 1
                        val currentLog = LogMessage.defaultLog()
                        if (currentLog.isEnabled) {
                            Log.d(if (currentLog === LogMessage.MAIN) LogMessage.rootTag else LogMessage.rootTag + ": " + currentLog.name, "Play Services not available")
                        }
                        limitAdTracking = Optional.empty()
                        return@map false
                    }
                    return@map limitAdTracking.get()
                }
            }
            it.orElse(false)
        }
    }

    fun isAdReportButtonEnabled(): Boolean = !AccountService.config.disableAdReportButton

    /**
     * Joins the entries of a map into a query string, separated by '&'.
     */
    fun Map<String, Any>.flattenToQueryString(): String {
        return this.entries.joinToString("&", transform = { "${it.key}=${it.value}" })
    }

    fun isAppVersionSupported(deviceAppVersion: String?, isAmazonAppType: Boolean): Boolean {
        if (deviceAppVersion == null) return false
        val deviceVersion = FlipboardManager.instance.versionCode(deviceAppVersion)
        val amazonMinSupportedVersionString = "3.3.4"
        val minSupportedVersionString = "4.2.77"
        val minVersion = FlipboardManager.instance.versionCode(
            if (isAmazonAppType) amazonMinSupportedVersionString else minSupportedVersionString
        )
        return deviceVersion <= minVersion
    }

    @JvmStatic
    fun shouldEnableBrandSafety(isAdvertiserSafetyEnabled: Boolean = false): Boolean {
        val isUserLocaleUS = Locale.getDefault().language == Locale.US.language
                && Locale.getDefault().country == Locale.US.country
        val isPremiumUser = FlipboardManager.instance.isPremiumUser()
        return !isPremiumUser && !isAdvertiserSafetyEnabled && isUserLocaleUS && isAppVersionSupported(
            AccountService.config.adBrandSafetyMinAppVersion, isAdvertiserSafetyEnabled
        )
    }

    @Synchronized
    @JvmStatic
    @JvmOverloads
    fun fireQuartileMetrics(item: FeedItem? = null, percentage: Int, metrics: AdMetricValues?, callbackCard: AdVideoEventListener? = null, duration: Float = 0f, context: Context? = null, trackingEvents: List<Tracking>?, firedQuartileMetrics: BooleanArray, isPrefetchModeEnabled: Boolean, isThirdPartyTrackingAllowed: Boolean, trackPersistentVideo: Boolean = false) {
        if (percentage !in 0..100) {
            val exception = IllegalStateException("Position percentage is wrong $percentage")
            ErrorReporter.report(exception)
            return
        }

        // If element in preceding position is marked true,
        // assume we have fired its purposed quartile metrics
        val missedPercentages = (percentage / 25 downTo 0).takeWhile { !firedQuartileMetrics[it] }.reversed()
        missedPercentages.forEach { passedPercent ->
            if (metrics == null) {
                return@forEach
            }
            // Indicate to following/other calls that we have fired its
            // corresponding quartile metrics.
            firedQuartileMetrics[passedPercent] = true

            AdTracker.fireImpression(metrics.getImpressionForPosition(passedPercent), null, false, isPrefetchModeEnabled, isThirdPartyTrackingAllowed)
            val tracking = trackingEvents ?: return@forEach
            // Quartile tracking events are reported at 0%, 25%, 50%, 75% and 100%.
            when (passedPercent) {
                0 -> {
                    tracking.firstOrNull { it.start != null }?.start?.fireTrackingUrls()
                    // Report start to the callback
                    val videoDurationMilliSec = if (context != null) VideoMetrics.videoDuration(context) else 0f
                    FlipboardManager.instance.runOnUiThread {
                        callbackCard?.onStart(duration, videoDurationMilliSec)
                    }

                    item?.let {
                        val ad = it.flintAd
                        if (ad != null) {
                            val impressionTrackingUrls = mutableListOf<String>()
                            ad.impression_tracking_urls?.let { list -> impressionTrackingUrls.addAll(list) }
                            it.vast?.ad?.impression?.let { list -> impressionTrackingUrls.addAll(list) }
                            AdTracker.trackEvent(ad.impressionValue, AdTracker.EventType.IMPRESSION, impressionTrackingUrls, isThirdPartyTrackingAllowed, ad, null)
                            FlipboardManager.instance.runOnUiThread {
                                callbackCard?.onImpression()
                            }
                        }
                    }

                    if (trackPersistentVideo) {
                        FlipboardManager.instance.analytics().logEvent("see_persistent_video_ad", null)
                    }

                    FlipboardManager.instance.analytics().logEvent("playback_percent_0", null)
                }
                1 -> {
                    tracking.firstOrNull { it.firstQuartile != null }?.firstQuartile?.fireTrackingUrls()
                    // Report first quartile to the callback
                    FlipboardManager.instance.runOnUiThread {
                        callbackCard?.onFirstQuartile()
                    }
                    FlipboardManager.instance.analytics().logEvent("playback_percent_25", null)
                }
                2 -> {
                    tracking.firstOrNull { it.midpoint != null }?.midpoint?.fireTrackingUrls()
                    // Report midpoint to the callback
                    FlipboardManager.instance.runOnUiThread {
                        callbackCard?.onMidpoint()
                    }
                    FlipboardManager.instance.analytics().logEvent("playback_percent_50", null)
                }
                3 -> {
                    tracking.firstOrNull { it.thirdQuartile != null }?.thirdQuartile?.fireTrackingUrls()
                    // Report third quartile to the callback
                    FlipboardManager.instance.runOnUiThread {
                        callbackCard?.onThirdQuartile()
                    }
                    FlipboardManager.instance.analytics().logEvent("playback_percent_75", null)
                }
                4 -> {
                    tracking.firstOrNull { it.complete != null }?.complete?.fireTrackingUrls()
                    FlipboardManager.instance.runOnUiThread {
                        callbackCard?.onComplete()
                    }
                    FlipboardManager.instance.analytics().logEvent("playback_percent_100", null)
                    if (trackPersistentVideo) {
                        FlipboardManager.instance.analytics().logEvent("persistent_video_ad_completed", null)
                    }
                }
            }
        }
    }

    @Synchronized
    fun fireTapToExpandTracking(metrics: AdMetricValues?, ad: Ad?, callbackCard: AdVideoEventListener? = null, trackingEvents: List<Tracking>? = null, isPrefetchModeEnabled: Boolean) {
        AdTracker.fireEvent(metrics?.tap_to_expand, ad, true, isPrefetchModeEnabled)
        callbackCard?.onExpand()

        // The VAST fullscreen event is used for tap to expand
        trackingEvents?.firstOrNull { it.fullscreen != null }?.fullscreen?.fireTrackingUrls()
    }

    @Synchronized
    @JvmStatic
    fun fireRewindTracking(metrics: AdMetricValues?, ad: Ad?, isPrefetchModeEnabled: Boolean) {
        AdTracker.fireEvent(metrics?.rewind, ad, true, isPrefetchModeEnabled)
    }

    @Synchronized
    @JvmStatic
    fun firePauseTracking(metrics: AdMetricValues?, ad: Ad?, trackingEvents: List<Tracking>?, isPrefetchModeEnabled: Boolean) {
        AdTracker.fireEvent(metrics?.pause, ad, true, isPrefetchModeEnabled)

        // The VAST pause event is fired for the first tracking entry that has one
        trackingEvents?.firstOrNull { it.pause != null }?.pause?.fireTrackingUrls()
    }

    private fun List<String>.fireTrackingUrls() {
        AdTracker.fireUrls(this)
    }

    fun showReportDialog(activity: BaseActivity, section: Section?, ad: FeedItem, contentView: View) {
        val closeEvent = UsageEvent.create(UsageEvent.EventAction.exit,
            UsageEvent.EventCategory.general).set(
            UsageEvent.CommonEventData.type,
            UsageEvent.EventDataType.report_ad)
        var didReport = false
        val reportReasonDialog = BottomSheetMenu.create(activity)
        val reportTappedListener = { reason: AdReportReason ->
            AdHelper.reportAd(activity, section, ad, reason, contentView)
            // Record the report reason
            closeEvent.set(UsageEvent.CommonEventData.method, reason.name)
            didReport = true
            reportReasonDialog.dismiss()
        }
        reportReasonDialog.setTitle(R.string.report_ad_title)
        reportReasonDialog.addItem(R.string.report_ad_deceptive) { reportTappedListener.invoke(AdReportReason.deceptive) }
        reportReasonDialog.addItem(R.string.report_ad_broken) { reportTappedListener.invoke(AdReportReason.broken) }
        reportReasonDialog.addItem(R.string.report_ad_irrelevant) { reportTappedListener.invoke(AdReportReason.irrelevant) }
        reportReasonDialog.addItem(R.string.report_ad_inappropriate) { reportTappedListener.invoke(AdReportReason.inappropriate) }
        reportReasonDialog.addItem(R.string.report_ad_fake_story) { reportTappedListener.invoke(AdReportReason.fake_story) }
        reportReasonDialog.setOnDismissListener { closeEvent.set(UsageEvent.CommonEventData.success, if (didReport) 1 else 0).submit() }
        reportReasonDialog.show()
        UsageEvent.create(UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.general).set(
            UsageEvent.CommonEventData.type,
            UsageEvent.EventDataType.report_ad).submit()
    }

    private fun reportAd(activity: BaseActivity, section: Section?, adItem: FeedItem, reason: AdReportReason, view: View) {
        val refersTo = adItem.refersTo ?: adItem

        var adUnit: AdUnit? = null
        if (section != null) {
            adUnit = section.meta.adHints?.let { AdHintsParser.parse(it) }
        }

        val title = refersTo.getStrippedTitle()
        val excerpt = refersTo.getStrippedExcerptText() ?: refersTo.subtitle ?: refersTo.caption
        val advertiser = adItem.dfpUnifiedNativeAd?.advertiser ?: adItem.advertiserName
        val adapter = adItem.adHolder?.ad?.mediationAdapterClassName
            ?: adItem.dfpUnifiedNativeAd?.responseInfo?.mediationAdapterClassName
        val imageUrl = refersTo.image?.image ?: refersTo.availableImage?.image
        val revenue = adItem.clickValue
        val views = adItem.impressionValue
        val flintAdId = adItem.flintAd?.flint_ad_id
        val orderId = adItem.flintAd?.orderId

        val reportBody = AdReportingBody(
            title = title,
            excerpt = excerpt,
            advertiser = advertiser,
            customAdapter = adapter,
            imageURL = imageUrl,
            revenue = revenue,
            views = views,
            flintAdId = flintAdId,
            orderId = orderId,
            adPlacement = adUnit?.unit_id
        )
        val queryId = adItem.adHolder?.ad?.queryId?.toString()
        val sectionId = section?.remoteId

        if (queryId != null && sectionId != null) {
            FlipboardManager.instance.flapClient.network.reportAd(
                queryId,
                sectionId,
                reason.name,
                !AccountService.config.disableAdReportAttachmentUpload,
                reportBody.wrapper
            ).subscribeIo().observeOnMain()
                .doOnNext { response ->
                    log.info("Successfully reported ad %s", reportBody.toString())
                    response.presignedUrl?.let { presignedUrl ->
                        if (!AccountService.config.disableAdReportAttachmentUpload) {
                            uploadReportAttachment(presignedUrl, view, adItem, reportBody, reason)
                        }
                    }
                }
                .doOnError { ErrorReporter.report(it, "Error reporting ad") }
                .subscribe(ObserverAdapter())
        } else {
            ErrorReporter.report(RuntimeException("No queryId To report ad with"))
        }

        view.let {
            Toaster.showMessage(activity, activity.getString(R.string.report_ad_confirmation))
        }
    }

    private fun uploadReportAttachment(uploadUrl: String, view: View, item: FeedItem, data: AdReportingBody, reason: AdReportReason) {
        val context = view.context
        // Don't care for screenshot if irrelevant.
        val screenshot = if (reason == AdReportReason.irrelevant) {
            null
        } else {
            ScreenshotUtil.create(context, IntentExtras.getThemeColor(context, R.attr.backgroundColor)).capture(view)
        }

        // Add screenshot to s3.
        var imageRequestBody: RequestBody? = null
        screenshot?.let {
            val pathBuilder = StringBuilder(context.cacheDir.absolutePath)
            if (pathBuilder[pathBuilder.length - 1] != '/') {
                pathBuilder.append("/")
            }
            val imageFile = File(pathBuilder.append("report_ad_screenshot.jpg").toString())
            imageFile.delete()
            try {
                imageFile.createNewFile()
                UiUtil.writeBitmapToFile(it.bitmap(), imageFile)
                imageRequestBody = imageFile.asRequestBody("image/jpeg".toMediaType())
            } catch (e: IOException) {
                ErrorReporter.report(e, "Failed to upload ad info to S3")
            } finally {
                ScreenshotUtil.recycle(it)
            }
        }
        // Add ad info to s3
        val jsonAdInfo = JsonHelper.toJson(item)?.let { it.toRequestBody() }
        val jsonAdReportData = JsonHelper.toJson(data)?.let { it.toRequestBody() }
        val adReportInfo = FlipboardManager.instance.flapClient.network
            .uploadAdDataToS3(uploadUrl, imageRequestBody, jsonAdInfo, jsonAdReportData)
        val response = adReportInfo.subscribeIo().observeOnMain()
        response.doOnNext {
            log.info("Successfully uploaded ad info")
        }.doOnError {
            ErrorReporter.report(it, "Error reporting ad")
        }.subscribe(ObserverAdapter())
    }
}
