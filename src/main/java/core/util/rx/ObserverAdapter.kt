package core.util.rx

import android.util.Log
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Observer with no-op callbacks: subclasses override what they need (onNext/onError directly, or
 * the handleNext/handleError hooks). Unhandled errors are logged, never rethrown.
 */
open class ObserverAdapter<T : Any> : Observer<T> {
    override fun onSubscribe(d: Disposable) {}
    override fun onNext(t: T) = handleNext(t)
    override fun onError(e: Throwable) = handleError(e)
    override fun onComplete() {}

    open fun handleNext(value: T) {}

    open fun handleError(throwable: Throwable) {
        Log.w("ObserverAdapter", "unhandled error", throwable)
    }
}
