/*
 * Request subclass with no state beyond UserRequest's event bus.
 */
package flipboard.service

class UserFetchRequest(bus: ServiceEventBus): UserRequest(bus)
