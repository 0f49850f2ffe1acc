/*
 * Ends an Rx stream when a lifecycle owner is destroyed, by taking items until a one-shot signal
 * fires on ON_DESTROY.
 */
package flipboard.toolbox.rx

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer

object LifecycleBinding {
    /** Completes the stream when [owner] (an activity or fragment) is destroyed. */
    @JvmStatic
    fun <T : Any> bindTo(owner: LifecycleOwner): ObservableTransformer<T, T> =
            ObservableTransformer { upstream -> upstream.takeUntil(destroyed(owner)) }

    private fun destroyed(owner: LifecycleOwner): Observable<Unit> = Observable.create { emitter ->
        val lifecycle = owner.lifecycle
        // If the owner is already destroyed, the signal fires at once, so the bound stream
        // completes on subscription.
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            emitter.onNext(Unit)
            return@create
        }
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) emitter.onNext(Unit) }
        lifecycle.addObserver(observer)
        // When takeUntil disposes this source, the observer is removed and the lifecycle drops its
        // reference to the emitter.
        emitter.setCancellable { lifecycle.removeObserver(observer) }
    }
}
