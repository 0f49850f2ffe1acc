package flipboard.usage

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Usage events about an item shown in a section. */
object ItemUsageEvents {
    /** The event names the section and item; [service] and [itemCount] (>= 0) are added when given. */
    @JvmStatic
    fun createEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?,
                    item: FeedItem?, service: String?, itemCount: Int): UsageEvent {
        val event = UsageEvent.create(action, category)
                .set(UsageEvent.CommonEventData.section_id, section?.remoteId)
                .set(UsageEvent.CommonEventData.target_id, item?.getIdString())
        if (service != null) event.set(UsageEvent.CommonEventData.type, service)
        if (itemCount >= 0) event.set(UsageEvent.CommonEventData.num_items, itemCount)
        return event
    }
}
