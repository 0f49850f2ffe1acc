package flipboard.verification

import android.content.Context
import android.util.Log
import android.view.View
import java.lang.ref.WeakReference

/**
 * Viewability verification for one showing of an ad view, run by the vendors' scripts. This build
 * has no measurement SDK, so the session keeps its lifecycle (start, one impression, finish) and logs it.
 */
class VerificationSession private constructor(adView: View, private val scripts: List<*>, private val isVideo: Boolean) {
    private val adView = WeakReference(adView)
    private var started = false
    private var impressionTracked = false
    private var finished = false

    fun startSession() {
        if (started || finished) return
        started = true
        log("start")
    }

    /** Counted once, and only while the session runs. */
    fun trackImpression() {
        if (!started || finished || impressionTracked) return
        impressionTracked = true
        log("impression")
    }

    fun finishSession() {
        if (!started || finished) return
        finished = true
        log("finish")
    }

    private fun log(event: String) {
        Log.d("VerificationSession", "$event: ${scripts.size} script(s), video=$isVideo, view=${adView.get()?.javaClass?.simpleName}")
    }

    companion object {
        /** Null when there is no script to run. */
        @JvmStatic
        fun create(adView: View, context: Context, scripts: List<*>?, isVideo: Boolean): VerificationSession? =
            if (scripts.isNullOrEmpty()) null else VerificationSession(adView, scripts, isVideo)
    }
}
