/*
 * Hands following-changed events to the header, but only those whose section's remote id equals
 * that of the section the header currently shows.
 */
package flipboard.gui.section.header

import flipboard.service.FollowingChanged
import io.reactivex.rxjava3.functions.Consumer

internal class SectionUpdateConsumer(private val header: TopicHeaderView) : Consumer<FollowingChanged> {
    override fun accept(event: FollowingChanged) {
        if (header.section?.remoteId == event.section.remoteId) {
            header.onSectionChanged(event.section)
        }
    }
}
