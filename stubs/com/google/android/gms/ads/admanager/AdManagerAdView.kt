// Stand-in for Google Mobile Ads (not served): a banner view. No ads are served here, so the view
// stays empty.
package com.google.android.gms.ads.admanager

import android.content.Context
import android.widget.FrameLayout
import com.google.android.gms.ads.AdSize

class AdManagerAdView(context: Context) : FrameLayout(context) {
    /** Set by setAdSizes, which must come first. */
    lateinit var adSize: AdSize
        private set
    var isPaused = false
        private set

    fun setAdSizes(vararg sizes: AdSize) {
        adSize = sizes.first()
    }

    fun pause() { isPaused = true }
    fun resume() { isPaused = false }
    fun destroy() = removeAllViews()
}
