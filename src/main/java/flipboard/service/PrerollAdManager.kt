/*
 * Decides whether to request a pre-roll video ad before a feed video and, if so, builds the IMA ad
 * tag URI that plays it. Callbacks feed shared singleton state: onAdEvent records playback and ad
 * start time, onVideoChanged resets pacing when the video changes mid-ad, and the foreground
 * listener resets it when the app returns. tryToLoadAd reads that state to pick a PrerollReason.
 * It returns an Observable that either emits that result at once or runs a Flint ad query. If the
 * query fails, it falls back to a tag built without a Flint ad. While a fetch is in flight,
 * adRequest makes later calls skip.
 */
package flipboard.service

import android.util.Log
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import common.toolkit.rx.EventBus
import common.rx.FlintClient
import common.rx.observers.AdRequestObserver
import flipboard.gui.board.AdHelper
import flipboard.gui.board.BrandSafetyTargeting
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent.PrerollReason
import flipboard.util.AdHintsParser
import flipboard.util.AdTagUriBuilder
import flipboard.util.ErrorReporter
import flipboard.util.LogMessage
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

object PrerollAdManager {

    private val log = LogMessage.create("preroll_video_ad_manager")
    /**
     * Non-null while a Flint pre-roll fetch is subscribed, and cleared in doFinally.
     */
    private var adRequest: Disposable? = null

    /**
     * False sends the next tryToLoadAd down the first_video path with no pacing; a STARTED ad
     * event sets it, and foregrounding or a mid-ad video change clears it.
     */
    private var firstAdShown = false
    /**
     * Last playing state reported through onAdEvent, read by onVideoChanged.
     */
    private var adPlaying = false
    /**
     * Wall-clock time of the last STARTED ad event, used for the frequency cap on the pacing path.
     */
    private var lastAdStartMillis = 0L

    /**
     * Makes repeated calls subscribe to app events only once.
     */
    private var foregroundListening = false

    fun registerForegroundListener() {
        if (foregroundListening) {
            return
        }

        val appEventObservable = EventBus.instance.events()
        // Each Foregrounded event clears firstAdShown, so the first video after returning to the
        // app gets an ad without pacing.
        appEventObservable.doOnNext {
            if (it is EventBus.Event.Foregrounded) {
                logDebug("app foregrounded")
                firstAdShown = false
            }
        }.subscribe()

        foregroundListening = true
    }

    fun onAdEvent(event: AdEvent, adPlaying: Boolean) {
        // Stored before any filtering, so onVideoChanged sees the latest state even for event
        // types not handled below.
        this.adPlaying = adPlaying

        // AD_PROGRESS fires over and over during playback, so it is left out of the log.
        if (event.type != AdEventType.AD_PROGRESS) {
            logDebug("ad event: ${event.type.name}")
            val data = event.adData
            if (data != null) {
                logDebug("ad event log: $data")
            }
        }

        when (event.type) {
            // Only STARTED changes pacing state: it stamps the start time and moves later calls
            // onto the pacing path.
            AdEventType.STARTED -> {
                lastAdStartMillis = System.currentTimeMillis()
                firstAdShown = true
            }
            else -> {}
        }
    }

    fun onVideoChanged() {
        // Only a change while an ad is playing matters; a change between videos keeps the current
        // pacing state.
        val needsNewAd = adPlaying

        if (needsNewAd) {
            // Clearing firstAdShown sends the next tryToLoadAd down the first_video path.
            adPlaying = false
            firstAdShown = false
            logDebug("video changed while playing ad, next video will have guaranteed ad")
        }
    }

    /**
     * The PrerollReason is chosen here at call time, not on subscribe. Checks run in this order:
     * fetch in progress, app version, content duration, then pacing or first video.
     */
    fun tryToLoadAd(section: Section, feedItem: FeedItem): Observable<PrerollResult> {
        val secondsSinceLastAd =
            TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastAdStartMillis)

        val shouldTryToGetAd: Boolean
        val outResult: PrerollResult

        if (adRequest != null) {
            logDebug("[tryToLoadAd] skip, another pre-roll video ad fetch is already in progress")
            shouldTryToGetAd = false
            outResult = PrerollResult(PrerollReason.pre_roll_fetch_in_progress)

        } else if (!AdHelper.isAppVersionSupported(AccountService.config.prerollVideoMinAppVersion, false)) {
            logDebug(
                "[tryToLoadAd] pre-roll video ads not enabled for current app version: 4.2.77" +
                        " (requires ${AccountService.config.prerollVideoMinAppVersion})"
            )
            shouldTryToGetAd = false
            outResult = PrerollResult(PrerollReason.incompatible_app_version)

        } else if (feedItem.duration > 0L && feedItem.duration < AccountService.config.prerollVideoAdMinContentDuration) {
            logDebug(
                "[tryToLoadAd] skip since video duration is under given threshold of " +
                        AccountService.config.prerollVideoAdMinContentDuration
            )
            shouldTryToGetAd = false
            outResult = PrerollResult(PrerollReason.duration_threshold)

        } else if (firstAdShown) {
            // With a minimum of 60 and 45 seconds since the last STARTED event, this is false and
            // the result is frequency_cap.
            val shouldLoadAd = secondsSinceLastAd >= AccountService.config.prerollVideoAdPacingMinSecondsBetweenAds

            if (shouldLoadAd) {
                // ad pacing logic
                val rolledNumber = (1..100).random()

                if (rolledNumber <= AccountService.config.prerollVideoAdPacingPercentToCallAd) {
                    logDebug(
                        "[tryToLoadAd] fetching pre-roll video ad, rolled a $rolledNumber " +
                                "(requires <= ${AccountService.config.prerollVideoAdPacingPercentToCallAd} to load ad)"
                    )
                    shouldTryToGetAd = true
                    outResult = PrerollResult(PrerollReason.show_ad)
                } else {
                    logDebug(
                        "[tryToLoadAd] lucky! no ad! rolled a $rolledNumber " +
                                "(requires <= ${AccountService.config.prerollVideoAdPacingPercentToCallAd} to load ad)"
                    )
                    shouldTryToGetAd = false
                    outResult = PrerollResult(PrerollReason.dont_show_ad)
                }

            } else {
                logDebug(
                    "[tryToLoadAd] skip due to frequency cap, elapsed seconds since last ad: " +
                            "$secondsSinceLastAd (requires >= " +
                            "${AccountService.config.prerollVideoAdPacingMinSecondsBetweenAds})"
                )
                shouldTryToGetAd = false
                outResult = PrerollResult(PrerollReason.frequency_cap)
            }

        } else {
            logDebug("[tryToLoadAd] fetching pre-roll video ad, first attempt after opening/foregrounding app")
            shouldTryToGetAd = true
            outResult = PrerollResult(PrerollReason.first_video)
        }

        // Nothing is fetched until someone subscribes; each subscription with shouldTryToGetAd
        // true starts its own Flint request.
        return Observable.create { emitter ->
            if (shouldTryToGetAd) {
                // The same targeting feeds the Flint request parameters and the ad tag URI,
                // including the fallback URI.
                val brandSafetyTargeting = getBrandSafetyTargeting(feedItem)

                val observable = FlintClient.fetch(
                    FlintClient.buildRequest(
                        FlintQueryBuilder.build(
                            section.remoteId,
                            null,
                            null,
                            0,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            FlipboardManager.instance.isLimitAdTracking,
                            true,
                            AdHelper.buildAdRequestParams(
                                section.isAdEnabled,
                                FlipboardManager.instance.isLimitAdTracking,
                                0,
                                true,
                                section.meta.adHints?.let { AdHintsParser.parse(it) },
                                brandSafetyTargeting,
                                false
                            ),
                            rawRequestType = "preroll"
                        )
                    )
                )
                    .doOnNext { response ->
                        if (response.ads.isNullOrEmpty()) {
                            // Throwing turns an empty ad list into an error, so it takes the
                            // doOnError fallback below.
                            throw IllegalStateException("No ads in result object")
                        }
                    }
                    .map { it.ads[0] }
                    .doOnNext {
                        // Only the first ad of the response reaches here. If no tag URI can be
                        // built, failed_to_create_tag is emitted in place of the chosen reason.
                        logDebug("[tryToLoadAd] received a flint ad -- type: ${it.ad_type}, subtype: ${it.sub_type}")
                        val adTagUri = AdTagUriBuilder.buildPrerollVideoAdTagUri(
                            section,
                            feedItem,
                            it,
                            brandSafetyTargeting
                        )
                        if (adTagUri != null) {
                            logDebug("[tryToLoadAd] IMA ad tag URI created successfully: $adTagUri")
                            // outResult keeps the reason chosen earlier, show_ad or first_video,
                            // and gains the URI.
                            outResult.adTagUri = adTagUri
                            emitter.onNext(outResult)
                        } else {
                            logDebug("[tryToLoadAd] failed to create IMA ad tag URI")
                            emitter.onNext(PrerollResult(PrerollReason.failed_to_create_tag))
                        }
                        emitter.onComplete()
                    }
                    .doOnError {
                        // The failure, including the empty-ads case, is absorbed here: the emitter
                        // still gets a result and completes, so subscribers of the returned
                        // Observable never see this error.
                        logDebug("[tryToLoadAd] flint ad query failed, fall back to fetch from GAM", it)
                        val adTagUri = AdTagUriBuilder.buildPrerollVideoAdTagUri(
                            section,
                            feedItem,
                            null,
                            brandSafetyTargeting
                        )
                        if (adTagUri != null) {
                            logDebug("[tryToLoadAd] fallback IMA ad tag URI created successfully: $adTagUri")
                            outResult.adTagUri = adTagUri
                            emitter.onNext(outResult)
                        } else {
                            logDebug("[tryToLoadAd] failed to create fallback IMA ad tag URI")
                            emitter.onNext(PrerollResult(PrerollReason.failed_to_create_tag))
                        }
                        emitter.onComplete()

                        // The report is made after the fallback result has been emitted and
                        // completed.
                        ErrorReporter.report(
                            it,
                            "preroll_video_ad_manager: Flint request failed"
                        )
                    }
                    .doFinally { adRequest = null }

                // The Ad stream ends at this observer; callers get their PrerollResult only
                // through the emitter calls above.
                val observer = AdRequestObserver<Ad>()
                // While this stays non-null, tryToLoadAd returns pre_roll_fetch_in_progress; set
                // before subscribing, so a fetch that ends at once still clears it in doFinally.
                adRequest = observer
                observable.subscribeWith(observer)

            } else {
                // Skip paths emit the chosen reason with no adTagUri and complete at once.
                emitter.onNext(outResult)
                emitter.onComplete()
            }
        }
    }

    /**
     * Returns null when AdHelper turns off brand safety for the current limit-ad-tracking setting.
     * Otherwise it copies the item's tags, keywords and adjacent topics into new lists. The single
     * content URL prefers the H.264 URL, then the video site URL, then the source URL.
     */
    fun getBrandSafetyTargeting(feedItem: FeedItem): BrandSafetyTargeting? {
        val shouldGetBrandSafetyTargeting = AdHelper.shouldEnableBrandSafety(
            FlipboardManager.instance.isLimitAdTracking
        )

        return if (shouldGetBrandSafetyTargeting) {
            BrandSafetyTargeting(
                brandSafetyTags = feedItem.brandSafetyTags.toList(),
                keywords = feedItem.brandSafetyKeywords.toList(),
                adjacentTopics = feedItem.brandSafetyAdjacentTopics.toList(),
                contentUrls = listOf(
                    feedItem.h264URL ?: feedItem.videoSiteURL ?: feedItem.sourceURL
                )
            )
        } else {
            null
        }
    }

    // Debug log under the root tag, suffixed with this logger's name unless it is the default logger.
    private fun logDebug(message: String, throwable: Throwable? = null) {
        // When the logger is disabled, nothing is formatted or written.
        if (log.isEnabled) {
            // Reference comparison against the shared MAIN logger instance.
            val tag = if (log === LogMessage.MAIN) {
                LogMessage.rootTag
            } else {
                "${LogMessage.rootTag}: ${log.name}"
            }
            if (throwable == null) {
                Log.d(tag, message)
            } else {
                Log.d(tag, message, throwable)
            }
        }
    }
}
