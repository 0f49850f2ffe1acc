package flipboard.service

import flipboard.model.FeedItem

/**
 * Hands section and item to the comments screen, which gets only their ids: the item goes into
 * the section, and an unfollowed section stays findable through User.findSectionById.
 */
object CommentItemStore {
    private val sections = HashMap<String, Section>()

    fun put(section: Section, item: FeedItem) {
        if (section.findItem(item.idString) == null) {
            section.items = section.items + item
        }
        sections[section.remoteId] = section
    }

    fun findSection(remoteId: String): Section? = sections[remoteId]
}
