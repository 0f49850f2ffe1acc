package flipboard.service

/** The carousel holds as many favorites as the server allows. */
class FavoritesLimitException(message: String) : Exception(message)
