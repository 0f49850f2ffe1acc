// Stand-in for Google Mobile Ads (not served): a banner view. No ads are served here, so a request
// always ends in the listener's failure callback (no fill) and the view stays empty.
package com.google.android.gms.ads.admanager

import android.content.Context
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError

class AdManagerAdView(context: Context) : FrameLayout(context) {
    var adListener: AdListener? = null
    /** Set by setAdSizes, which must come first. */
    lateinit var adSize: AdSize
        private set
    var isPaused = false
        private set

    fun setAdSizes(vararg sizes: AdSize) {
        adSize = sizes.first()
    }

    fun loadAd(request: AdManagerAdRequest) {
        post { adListener?.onAdFailedToLoad(LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill")) }
    }

    fun pause() { isPaused = true }
    fun resume() { isPaused = false }
    fun destroy() {
        adListener = null
        removeAllViews()
    }
}
