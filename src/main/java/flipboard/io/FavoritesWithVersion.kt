package flipboard.io

import flipboard.model.FeedSection

/** Favorites as the server sent them, kept in [favoritesStore] with their version. */
data class FavoritesWithVersion(val value: List<FeedSection>?, val optOut: List<FeedSection>?, val version: Int)
