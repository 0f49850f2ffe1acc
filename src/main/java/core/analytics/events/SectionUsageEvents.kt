package core.analytics.events

import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Usage events about one section: they carry its id. */
object SectionUsageEvents {
    @JvmStatic
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section): UsageEvent =
        UsageEvent.create(action, category).set(UsageEvent.CommonEventData.section_id, section.remoteId)
}
