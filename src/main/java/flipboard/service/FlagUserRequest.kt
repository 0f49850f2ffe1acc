package flipboard.service

class FlagUserRequest @JvmOverloads constructor(userService: ServiceEventBus, val flag: Boolean = false): UserRequest(userService)
