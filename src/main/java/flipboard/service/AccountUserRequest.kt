package flipboard.service

/**
 * Like the other user requests, but it also carries the Account.
 */
class AccountUserRequest(userService: ServiceEventBus, val account: Account): UserRequest(userService)
