package flipboard.service

/**
 * Passes the bus to UserRequest and adds no state of its own.
 */
class UserUpdateRequest(user: ServiceEventBus): UserRequest(user)
