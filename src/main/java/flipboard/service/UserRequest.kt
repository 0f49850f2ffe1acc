package flipboard.service

/** An event about the user, sent on the bus that carries it. */
open class UserRequest(val bus: ServiceEventBus) : ServiceEvent()
