package flipboard.service

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/** The app's bus for [ServiceEvent]s. A bus expires a day after its last reset. */
class ServiceEventBus {
    private val subject = PublishSubject.create<ServiceEvent>().toSerialized()
    private var startedAt = System.currentTimeMillis()

    fun post(event: ServiceEvent) = subject.onNext(event)

    fun events(): Observable<ServiceEvent> = subject

    fun isExpiredAt(timeMillis: Long) = timeMillis - startedAt > EXPIRY_MILLIS

    /** Starts a new period; a given event is posted as its first. */
    fun reset(firstEvent: ServiceEvent?) {
        startedAt = System.currentTimeMillis()
        firstEvent?.let(::post)
    }

    companion object {
        private const val EXPIRY_MILLIS = 24 * 60 * 60 * 1000L

        @JvmStatic
        val eventBus = ServiceEventBus()
    }
}
