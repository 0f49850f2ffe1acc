package flipboard.gui.section.header

import flipboard.service.FollowingChanged
import i.a.a.e.e_2

internal class SectionUpdateConsumer(private val header: TopicHeaderView) : e_2<FollowingChanged> {
    override fun accept(event: FollowingChanged) {
        // Events for other sections are ignored. Matching uses remoteId, not object identity.
        if (header.section?.remoteId == event.section.remoteId) {
            header.onSectionChanged(event.section)
        }
    }
}
