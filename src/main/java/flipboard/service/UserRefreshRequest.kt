package flipboard.service

/**
 * Passes the bus to UserRequest; only the type tells it apart.
 */
class UserRefreshRequest(user: ServiceEventBus): UserRequest(user)
