/*
 * Submits one section edit event per call, built by SectionUsageEvents for the section and
 * carrying type, method, nav_from and success.
 */
package flipboard.gui.board

import core.analytics.events.SectionUsageEvents
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Usage events of section actions taken from board screens. */
object BoardUsage {
    /**
     * success is passed through as given; the callers shown here use 1 for success and 0 for
     * failure.
     */
    fun logSectionAction(section: Section, type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData?,
                         navFrom: String, success: Int) {
        SectionUsageEvents.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.edit, section)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.success, success)
            .submit()
    }
}
