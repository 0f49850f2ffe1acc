package flipboard.service

import android.util.Log
import com.google.gson.Gson
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/** Holds the server's app config ([AppConfig]); [load] fetches it, [reset] drops it. */
object AccountService {
    @JvmStatic
    @Volatile
    var config = AppConfig()
        private set

    /** Fetches config.json from the server's static files; the defaults stay on failure. */
    fun load(): Observable<AppConfig> = Observable.fromCallable {
        val response = FlipboardManager.instance.flapClient.network.fetchStaticFile("config.json", null, null, null, null).execute()
        val body = response.body()?.string() ?: throw IllegalStateException("config.json: HTTP ${response.code()}")
        Gson().fromJson(body, AppConfig::class.java).also { config = it }
    }.subscribeOn(Schedulers.io()).doOnError { Log.w("AccountService", "config not loaded", it) }

    fun reset() {
        config = AppConfig()
    }
}
