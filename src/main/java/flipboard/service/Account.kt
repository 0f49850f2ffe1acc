package flipboard.service

import flipboard.model.UserService

/** A service account (the app's own or a social network) connected to the user. */
class Account(val userService: UserService) {
    val service: String get() = userService.service ?: "flipboard"
    val email: String? get() = userService.email
}
