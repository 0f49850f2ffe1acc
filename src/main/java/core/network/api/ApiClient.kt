package core.network.api

import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Observable

/** Server calls made before any screen has a client of its own. */
object ApiClient {
    /** Resolves a short link (e.g. an install referral) to its full URL. */
    @JvmStatic
    fun lengthenUrl(url: String): Observable<LengthenURLResponse> =
            FlipboardManager.instance.flapClient.network.lengthenURL(url)
                    // An answer without a long URL is a failed lookup.
                    .doOnNext { if (!it.success || it.result == null) throw IllegalStateException("Short link not resolved: $url") }
}
