package common.events

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/** Bus of session changes (user switched, signed in or out); listeners reset state tied to the old session. */
class SessionEvents private constructor() {
    private val subject = PublishSubject.create<Any>().toSerialized()

    fun events(): Observable<Any> = subject.hide()

    fun post(event: Any) = subject.onNext(event)

    companion object {
        private val instance = SessionEvents()

        @JvmStatic
        fun getInstance(): SessionEvents = instance
    }
}
