package flipboard.service

/** Base of the events on [ServiceEventBus]. */
open class ServiceEvent
