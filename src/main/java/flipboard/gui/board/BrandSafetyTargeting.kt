package flipboard.gui.board

/** Brand-safety values of a feed item, sent along with an ad request. */
data class BrandSafetyTargeting(
    val brandSafetyTags: List<String>,
    val keywords: List<String>,
    val adjacentTopics: List<String>,
    val contentUrls: List<String?>
)
