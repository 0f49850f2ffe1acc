/*
 * Shows one ad feed item inside an AdContainerView. When the constructor flag is set, that
 * container sits inside a Google NativeAdView. bindItem stores the item, binds the container, sets
 * up click handling and registers two callbacks. The page-offset callback starts or finishes a
 * verification session whenever the page's visibility flips. The session-begun callback reveals
 * the native ad view and records impressions for custom-template ads. The callbacks share
 * verificationSession and pageVisible. updateVerification replaces a finished session, so the next
 * time the ad becomes visible a new session can start.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.app.R
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdTracker
import flipboard.service.Section
import flipboard.util.getActivity
import flipboard.util.ErrorReporter
import flipboard.verification.VerificationSession

/**
 * Displays the contents of an ad.
 */
internal class AdItemHolder(private val context: Context, useNativeAdView: Boolean) : ItemView {
    /**
     * Holds the current verification session. It stays null when the ad has no vendor verification
     * scripts.
     */
    private var verificationSession: VerificationSession? = null
    /**
     * Holds the last visibility reported by the container, so only a change of visibility starts
     * or finishes a session.
     */
    private var pageVisible = false
    private val adContainer: AdContainerView
    /**
     * Non-null only when the holder was built with useNativeAdView set.
     */
    private val nativeAdView: NativeAdView?
    private val itemPadding: Int = context.resources.getDimensionPixelSize(R.dimen.item_padding)
    private val bottomPadding: Int = context.resources.getDimensionPixelSize(R.dimen.item_padding_bottom)
    /**
     * Root view handed to the host: the native ad view when there is one, otherwise the container.
     */
    override val view: ViewGroup
    override val isSwipeable: Boolean
        get() = false
    /**
     * Calling getItem before a bind with a non-null item throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adItem: FeedItem
    override fun getItem(): FeedItem {
        return adItem
    }

    override fun bindItem(rootSection: Section?, parentSection: Section?, item: FeedItem?) {
        if (item == null) {
            return
        }
        adItem = item
        // When the item refers to nothing, adItem is already updated but none of the views,
        // listeners or sessions below are rebound.
        val sectionItemReference = item.refersTo ?: return
        nativeAdView?.setNativeAd(adItem.dfpUnifiedNativeAd)
        adContainer.bind(adItem, parentSection)
        // A click listener is installed only for plain container ads that are not custom-template
        // ads. Every other case clears any listener left from an earlier bind.
        if (nativeAdView == null && !sectionItemReference.isDfpCustomTemplateAd) {
            adContainer.setOnClickListener(
                View.OnClickListener {
                    AdTracker.openClickUrl(
                        adContainer.getActivity(),
                        parentSection,
                        sectionItemReference.flintAd,
                        sectionItemReference.sourceURL
                    )
                    AdTracker.trackClick(
                        sectionItemReference.clickValue,
                        sectionItemReference.clickTrackingUrls,
                        sectionItemReference.flintAd,
                        false
                    )
                })
        } else {
            adContainer.setOnClickListener(null)
        }
        // For example, a change from hidden to visible starts a session and tracks an impression.
        // A change from visible to hidden finishes the session and creates a fresh one. Visible to
        // visible does nothing.
        adContainer.setOnPageOffsetChanged { visible: Boolean ->
            verificationSession?.let {
                if (!pageVisible && visible) {
                    it.startSession()
                    it.trackImpression()
                } else if (pageVisible && !visible) {
                    it.finishSession()
                    updateVerification()
                }
            }
            // Updated even when there is no session, so the next change is measured against the
            // true previous state.
            pageVisible = visible
        }
        adContainer.setOnSessionBegun {
            // The native ad view starts out GONE in init and only appears here, once the container
            // reports that a session has begun.
            if (nativeAdView != null) {
                nativeAdView.visibility = View.VISIBLE
            }
            val flintAd: Ad? = adItem.flintAd
            // Impressions are tracked here only for custom-template ads that also carry a flint
            // ad.
            if (flintAd != null && adItem.dfpNativeCustomTemplateAd != null) {
                AdTracker.trackEvent(
                    flintAd.impressionValue,
                    AdTracker.EventType.IMPRESSION,
                    flintAd.impression_tracking_urls,
                    false,
                    flintAd,
                    adContainer
                )
            }
        }
        // A reused holder drops the previous ad's session. These sub types get none from this bind.
        verificationSession = null
        // A null sub_type falls into the else branch, so verification is set up.
        when (adItem.flintAd?.sub_type) {
            "facebook", "native_adx" -> {
            }
            else -> updateVerification()
        }

        // Starts open measurement for custom format ads other than 11863818.
        val templateId = adItem.dfpNativeCustomTemplateAd?.customFormatId
        // A null format ID skips open measurement entirely.
        if (templateId != null && templateId != "11863818") {
            try {
                adItem.dfpNativeCustomTemplateAd?.displayOpenMeasurement?.let {
                    it.setView(view)
                    it.start()
                }
            } catch (e: Exception) {
                // The report lists each asset with its text presence, joined by "-" and followed
                // by the format ID, for example "headline :present-body :absent - " and then the
                // ID.
                adItem.dfpNativeCustomTemplateAd?.let {
                    ErrorReporter.report(
                        e,
                        it.availableAssetNames.joinToString(
                            "-"
                        ) { assetName ->
                            if (it.getText(assetName) != null) {
                                "$assetName :present"
                            } else {
                                "$assetName :absent"
                            }
                        } + " - " + it.customFormatId
                    )
                }
            }
        }
    }

    override fun setOnItemClickListener(pos: Int, onClickListener: View.OnClickListener) {
        // no-op
    }

    override fun canScrollOffset(offset: Int): Boolean {
        return false
    }

    /**
     * Does nothing when the item has no flint ad or the ad has no verification scripts. In that
     * case verificationSession keeps whatever value it already had.
     */
    private fun updateVerification() {
        val flintAd = adItem.flintAd ?: return
        flintAd.vendor_verification_scripts?.let {
            verificationSession = VerificationSession.create(adContainer, context, it, false)
        }
    }

    /**
     * Placed after the property declarations, so itemPadding and bottomPadding are already set
     * when this block runs.
     */
    init {
        adContainer = AdContainerView.create(context, hasCaption = true)
        adContainer.apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Without a native ad view the container is the root view, so it takes the item
            // padding itself.
            if (!useNativeAdView) {
                setPadding(itemPadding, itemPadding, itemPadding, bottomPadding)
            }
        }
        nativeAdView = if (useNativeAdView) {
            adContainer.createNativeAdView().apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setPadding(itemPadding, itemPadding, itemPadding, bottomPadding)
                // Hidden until the container's session-begun callback makes it visible.
                visibility = View.GONE
            }
        } else {
            null
        }
        view = nativeAdView ?: adContainer
    }
}
