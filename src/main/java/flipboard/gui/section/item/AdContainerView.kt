/*
 * Lays out an ad's image, title, caption and advertiser in one vertical stack and reports two
 * things to its owner through callbacks. While attached, visibility is rechecked before every
 * draw, and onPageOffsetChanged fires only when the on-screen state flips, with a final false on
 * detach. A session begins at most once per bind: bind clears the flag, and beginSession runs from
 * bind if already attached or from onAttachedToWindow later. Instances come from create, and
 * createNativeAdView wraps one for display.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Rect
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * Shows an ad's content (image, title, optional caption, advertiser). Reports when it comes on or
 * goes off screen, and when its session begins: the first time it is attached after a bind.
 */
class AdContainerView private constructor(context: Context, private val hasCaption: Boolean) : FrameLayout(context) {
    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP; adjustViewBounds = true }
    private val titleView = TextView(context).apply { textSize = 20f }
    private val captionView = TextView(context)
    private val advertiserView = TextView(context).apply { textSize = 12f }
    private var onPageOffsetChanged: ((Boolean) -> Unit)? = null
    private var onSessionBegun: (() -> Unit)? = null
    /**
     * Stays false until the first bind, so attaching before any content is bound begins no
     * session.
     */
    private var bound = false
    private var sessionBegun = false
    private var onScreen = false
    private val visibleRect = Rect()
    /**
     * Returning true lets the draw go ahead; the listener only observes.
     */
    private val visibilityCheck = ViewTreeObserver.OnPreDrawListener { checkOnScreen(); true }

    init {
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(imageView)
            addView(titleView)
            addView(captionView)
            addView(advertiserView)
        })
    }

    /** Shows the ad content of [item] (its refersTo when present) and starts a new session. */
    fun bind(item: FeedItem, section: Section?) {
        val content = item.refersTo ?: item
        titleView.text = content.strippedTitle
        val caption = content.strippedExcerptText
        captionView.text = caption
        // The caption shows only when the container was created with hasCaption and the text is
        // non-empty.
        captionView.visibility = if (hasCaption && !caption.isNullOrEmpty()) VISIBLE else GONE
        // The outer item's advertiser wins; the referred content's is the fallback.
        val advertiser = item.advertiserName ?: content.advertiserName
        advertiserView.text = advertiser
        advertiserView.visibility = if (advertiser.isNullOrEmpty()) GONE else VISIBLE
        val image = content.availableImage
        imageView.visibility = if (image?.image.isNullOrEmpty()) GONE else VISIBLE
        ImageLoader.from(context).load(image).into(imageView)
        contentDescription = section?.title
        bound = true
        // Clearing sessionBegun lets a rebound, reused container report a new session; if it is
        // not attached now, onAttachedToWindow begins it later.
        sessionBegun = false
        if (isAttachedToWindow) beginSession()
    }

    fun setOnPageOffsetChanged(listener: (Boolean) -> Unit) {
        onPageOffsetChanged = listener
    }

    fun setOnSessionBegun(listener: () -> Unit) {
        onSessionBegun = listener
    }

    /** Wraps this container in a NativeAdView, which the caller shows or hides. */
    fun createNativeAdView(): NativeAdView = NativeAdView(context).also { it.addView(this) }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The check is added on attach and removed on detach, so visibility is only measured while
        // in a window.
        viewTreeObserver.addOnPreDrawListener(visibilityCheck)
        beginSession()
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnPreDrawListener(visibilityCheck)
        // Forcing off-screen here means a listener that last saw true always sees false, since no
        // further draw will run the check.
        setOnScreen(false)
        super.onDetachedFromWindow()
    }

    private fun beginSession() {
        if (bound && !sessionBegun) {
            sessionBegun = true
            onSessionBegun?.invoke()
        }
    }

    /** On screen means shown with at least half of its height visible. */
    private fun checkOnScreen() {
        // Example: height 400 with 200 px visible gives 400 >= 400, on screen; 199 visible gives
        // 398, off. A zero height or a fully clipped view (getGlobalVisibleRect false) counts as
        // off.
        setOnScreen(isShown && height > 0 && getGlobalVisibleRect(visibleRect) && visibleRect.height() * 2 >= height)
    }

    private fun setOnScreen(visible: Boolean) {
        if (visible != onScreen) {
            onScreen = visible
            onPageOffsetChanged?.invoke(visible)
        }
    }

    companion object {
        fun create(context: Context, hasCaption: Boolean) = AdContainerView(context, hasCaption)
    }
}
