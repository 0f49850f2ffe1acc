package flipboard.service

import android.util.Log
import com.google.gson.Gson
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.HttpURLConnection

/** Holds the server's app config ([AppConfig]); [load] fetches it, [reset] drops it. */
object AccountService {
    @JvmStatic
    @Volatile
    var config = AppConfig()
        private set

    /** Fetches config.json from the server's static files; the defaults stay on failure. */
    fun load(): Observable<AppConfig> = Observable.fromCallable {
        when (val payload = fetchStaticFile("config.json")) {
            is BytePayload -> Gson().fromJson(String(payload.bytes), AppConfig::class.java).also { config = it }
            is EnabledPayload -> config
        }
    }.subscribeOn(Schedulers.io()).doOnError { Log.w("AccountService", "config not loaded", it) }

    private val etags = HashMap<String, String>()

    /** A static file's bytes, or [EnabledPayload] when it is unchanged since the last fetch (HTTP 304). */
    private fun fetchStaticFile(name: String): BaseFlagged {
        val response = FlipboardManager.instance.flapClient.network.fetchStaticFile(name, etags[name], null, null, null).execute()
        if (response.code() == HttpURLConnection.HTTP_NOT_MODIFIED) return EnabledPayload()
        val bytes = response.body()?.bytes() ?: throw IllegalStateException("$name: HTTP ${response.code()}")
        response.headers()["ETag"]?.let { etags[name] = it }
        return DefaultBytePayload(bytes)
    }

    fun reset() {
        etags.clear()
        config = AppConfig()
    }
}
