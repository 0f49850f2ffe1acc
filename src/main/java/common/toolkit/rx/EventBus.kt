package common.toolkit.rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/** A hot stream of events: subscribers get what is posted after they subscribe. */
class EventBus<T : Any> {
    private val subject = PublishSubject.create<T>().toSerialized()

    fun events(): Observable<T> = subject.hide()

    fun post(event: T) = subject.onNext(event)

    /** App-wide events, such as the app coming back to the foreground. */
    sealed class Event {
        object Foregrounded : Event()
    }

    companion object {
        /** The app-wide bus of [Event]s. */
        @JvmStatic
        val instance = EventBus<Event>()
    }
}
