/*
 * Update request adding no fields or behaviour to UserRequest.
 */
package flipboard.service

class UserUpdateRequest(bus: ServiceEventBus): UserRequest(bus)
