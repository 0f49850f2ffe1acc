/*
 * Request carrying a boolean flag that defaults to false; @JvmOverloads gives Java both
 * constructors.
 */
package flipboard.service

class FlagUserRequest @JvmOverloads constructor(bus: ServiceEventBus, val flag: Boolean = false): UserRequest(bus)
