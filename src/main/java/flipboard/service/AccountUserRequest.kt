/*
 * Request bound to one account, built on the shared UserRequest base.
 */
package flipboard.service

class AccountUserRequest(bus: ServiceEventBus, val account: Account): UserRequest(bus)
