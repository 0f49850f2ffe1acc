package flipboard.space.subsections

/** What a subsections bar keeps across rebinds: how far it was scrolled. */
class TopicSpaceSubsectionsBarState {
    var scrollX: Int = 0
}
