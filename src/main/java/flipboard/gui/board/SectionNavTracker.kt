/*
 * Submits one section display_item usage event carrying nav_from and the number of sub-sections; a
 * null list is counted as 0.
 */
package flipboard.gui.board

import core.analytics.events.SectionUsageEvents
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Logs that a section's navigation (its sub-sections) was shown. */
object SectionNavTracker {
    fun trackShown(section: Section, navFrom: String, subsections: List<*>?) {
        SectionUsageEvents.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.display_item, section)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.num_items, subsections?.size ?: 0)
            .submit()
    }
}
