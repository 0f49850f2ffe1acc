package flipboard.io

import flipboard.service.Section

/** The carousel favorites and the sections the user opted out of. */
data class FavoritesAndOptOuts(val favorites: List<Section>, val optOuts: List<Section>)
