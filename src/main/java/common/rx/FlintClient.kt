package common.rx

import com.google.gson.Gson
import flipboard.model.Ad
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.Request
import java.io.IOException

/** Client of the ad server, which sits beside the content server. */
object FlintClient {
    /** The ads the server picked for a query; empty when it has none. */
    class AdResponse {
        val ads: List<Ad> = emptyList()
    }

    /** A request for ads matching [query], a query string such as FlintQueryBuilder makes. */
    @JvmStatic
    fun buildRequest(query: String): Request =
        Request.Builder().url("${FlipboardManager.instance.flapClient.baseUrl}v1/flint/ads?$query").build()

    /** Runs [request] on the io scheduler; a failed answer is an error. */
    @JvmStatic
    fun fetch(request: Request): Observable<AdResponse> = Observable.fromCallable {
        FlipboardManager.instance.flapClient.okHttp.newCall(request).execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null) throw IOException("ad request failed: HTTP ${response.code}")
            Gson().fromJson(body.charStream(), AdResponse::class.java)
        }
    }.subscribeOn(Schedulers.io())
}
