/*
 * Shows an ad-manager banner as a feed card, with an optional report icon, for one ad item. The
 * banner view is assigned from outside and must be set before bindItem, measuring, layout or
 * setActive run, because each of them reads it. bindItem attaches the banner once and wires the
 * icon to a report dialog. onMeasure sizes the banner either to its fixed ad size or, for
 * full-bleed items, to the whole space, and onLayout centres it. setActive resumes or pauses the
 * banner, while impressions and time spent go to AdTracker from the item's ad metadata.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import flipboard.app.R
import core.util.ScreenUtil
import core.util.getColorCompat
import core.util.isDarkTheme
import core.util.item.ActivatableItem
import flipboard.activities.BaseActivity
import flipboard.gui.ItemViewBase
import flipboard.gui.board.AdHelper
import flipboard.model.FeedItem
import flipboard.service.AdTracker
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.VisibilityTracker

class AdItemView(context: Context) : ItemViewBase(context), ItemView, ActivatableItem, VisibilityTracker.VisibilityListener {
    /**
     * Being lateinit, any read before assignment throws, so the host must set it before this view
     * is bound or laid out.
     */
    lateinit var publisherAdView: AdManagerAdView
    private lateinit var feedItem: FeedItem
    /**
     * Guards bindItem so it runs once; later calls, even with a different item, are ignored and
     * the first item stays shown.
     */
    private var bound = false
    var fromBriefing = false
    var fullBleed = false
    /**
     * Last pixel size pushed to the banner; both start at 0, so the first onMeasure always records
     * a size.
     */
    private var adWidth = 0
    private var adHeight = 0
    /**
     * Besides swapping the drawable, a true value makes onAttachedToWindow hide the whole card.
     */
    var flipping: Boolean = false
        set(value) {
            flipIcon.setImageResource(if (value) R.drawable.ic_flip_camera_white_24dp else R.drawable.ic_flip_camera_android_white_24dp)
            field = value
        }

    private val visibilityTracker = VisibilityTracker(this)
    private val flipIcon = ImageView(context)
    /**
     * Read once at construction, so a later change to the setting does not reach an existing view.
     */
    private val showsFlipIcon: Boolean = AdHelper.isAdReportButtonEnabled()

    init {
        val flipIconPadding = resources.getDimensionPixelSize(R.dimen.ad_card_flip_icon_padding)
        val activity = FlipboardManager.instance.activity
        // With no current activity the tint falls back to the black selector.
        val flipIconColorResource = if (activity != null && isDarkTheme(activity)) R.color.white_color_selector else R.color.black_color_selector

        if (showsFlipIcon) {
            flipIcon.setImageResource(R.drawable.ic_flip_camera_android_white_24dp)
            flipIcon.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            flipIcon.setPadding(flipIconPadding, flipIconPadding, flipIconPadding, flipIconPadding)
            flipIcon.imageTintList = ColorStateList.valueOf(context.getColorCompat(flipIconColorResource))
            addView(flipIcon)
        }
    }

    /**
     * Returns the requested state unchanged; activating also restores visibility that
     * onAttachedToWindow may have set to GONE while flipping.
     */
    override fun setActive(active: Boolean): Boolean {
        visibilityTracker.onActiveChanged(active)
        if (active) {
            visibility = View.VISIBLE
            // Resume
            publisherAdView.resume()
        } else {
            // Pause
            publisherAdView.pause()
        }
        return active
    }

    override fun reportTimeSpent(timeSpent: Long) {
        // Time spent is only reported when the item carries a viewed metric value.
        feedItem.adMetricValues?.viewed?.let {
            AdTracker.trackTimeSpent(it, timeSpent, null, null, fromBriefing)
        }
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun bindItem(rootSection: Section?, parentSection: Section?, item: FeedItem?) {
        if (bound) {
            return
        } else if (item != null) {
            feedItem = item
            fullBleed = item.isMraidFullBleed()
            val adPadding = resources.getDimensionPixelSize(R.dimen.content_card_ad_vertical_padding)
            // Only the height is fixed here; onMeasure later forces an exact width and height
            // anyway.
            val adHeightPx = ScreenUtil.dpToPx(publisherAdView.adSize.height, context)
            val adLayoutParams = MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, adHeightPx).apply {
                setMargins(leftMargin, adPadding, rightMargin, adPadding)
            }
            publisherAdView.layoutParams = adLayoutParams
            addView(publisherAdView)

            flipIcon.setOnClickListener {
                // The activity is resolved at click time from the parent's context; with no
                // BaseActivity the click does nothing.
                val adActivity = (parent as? View)?.context as? BaseActivity
                adActivity?.let {
                    AdHelper.showReportDialog(it, parentSection, item, this@AdItemView)
                }
            }
            bound = true
        }
    }

    override fun isFullBleed(): Boolean {
        return fullBleed
    }

    /**
     * Always false, so the card never advances within itself.
     */
    override fun canAdvanceBy(offset: Int): Boolean {
        return false
    }

    override fun reportImpression() {
        feedItem.flintAd?.let {
            AdTracker.trackEvent(it.impressionValue, AdTracker.EventType.IMPRESSION, it.impression_tracking_urls, fromBriefing, it, null)
        }
    }

    override fun onAttachedToWindow() {
        if (flipping) {
            visibility = View.GONE
        }

        // Same test as the click handler, so the icon is visible only when a click could open the
        // dialog.
        val adActivity = (parent as? View)?.context as? BaseActivity
        flipIcon.visibility = if (showsFlipIcon && adActivity != null) View.VISIBLE else View.GONE

        super.onAttachedToWindow()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val pl = paddingLeft
        val pt = paddingTop
        val pr = right - left - paddingRight
        val pb = bottom - top - paddingBottom
        val pw = pr - pl
        val ph = pb - pt

        // The banner is centred in the padded area, e.g. a 600 px inner height with a 500 px
        // banner gives a top of pt + 50.
        ItemViewBase.layoutFromTop(publisherAdView, pt + (ph - ItemViewBase.childHeight(publisherAdView)) / 2, pl + (pw - ItemViewBase.childWidth(publisherAdView)) / 2, pr, Gravity.START)
        // The icon is pinned to the bottom edge, aligned to the end side.
        ItemViewBase.layoutFromBottom(flipIcon, pb, pl, pr, Gravity.END)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val calculatedWidth = if (fullBleed) {
            MeasureSpec.getSize(widthMeasureSpec)
        } else {
            ScreenUtil.dpToPx(publisherAdView.adSize.width, context)
        }
        val calculatedHeight = if (fullBleed) {
            MeasureSpec.getSize(heightMeasureSpec)
        } else {
            ScreenUtil.dpToPx(publisherAdView.adSize.height, context)
        }

        // Change ad sizes if the scaled computed width and height are different.
        if (calculatedWidth != adWidth || calculatedHeight != adHeight) {
            adWidth = calculatedWidth
            adHeight = calculatedHeight

            // Full bleed ads are resized to the measured size, converted back to dp.
            if (fullBleed) {
                publisherAdView.setAdSizes(AdSize(ScreenUtil.pxToDp(adWidth, context), ScreenUtil.pxToDp(adHeight, context)))
            }
        }

        publisherAdView.measure(MeasureSpec.makeMeasureSpec(adWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(adHeight, MeasureSpec.EXACTLY))

        // Only an UNSPECIFIED height wraps the banner plus padding; AT_MOST and EXACTLY both take
        // the full offered size.
        val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            paddingTop + ItemViewBase.childHeight(publisherAdView) + paddingBottom
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }

        measureChildView(flipIcon, widthMeasureSpec, heightMeasureSpec)
        // Width always fills the offered size, even when a fixed ad is narrower, which is why
        // onLayout centres it horizontally.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }

    /**
     * Intentionally empty: ad clicks are handled by the banner view itself.
     */
    override fun setOnAdClickListener(component: Int, onClickListener: View.OnClickListener) {}

    fun releaseAd() {
        // Destroys the banner, so the host should not resume or re-measure this card afterwards.
        publisherAdView.destroy()
    }

    override val view: AdItemView get() {
        return this
    }
}
