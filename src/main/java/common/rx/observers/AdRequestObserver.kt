package common.rx.observers

import android.util.Log
import io.reactivex.rxjava3.observers.DisposableObserver

/** Keeps an ad request running; its results are handled upstream, so failures are only logged. */
class AdRequestObserver<T : Any> : DisposableObserver<T>() {
    override fun onNext(value: T) {}
    override fun onError(e: Throwable) {
        Log.w("AdRequestObserver", "ad request failed", e)
    }
    override fun onComplete() {}
}
