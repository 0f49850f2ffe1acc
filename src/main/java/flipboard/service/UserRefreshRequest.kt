/*
 * Refresh request adding nothing beyond the UserRequest base and its bus.
 */
package flipboard.service

class UserRefreshRequest(bus: ServiceEventBus): UserRequest(bus)
