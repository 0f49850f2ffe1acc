package flipboard.gui.board

/** Brand-safety values of a feed item, sent along with an ad request. */
data class BrandSafetyTargeting(
    val tags: List<String>,
    val keywords: List<String>,
    val adjacents: List<String>,
    val sources: List<String?>
)
