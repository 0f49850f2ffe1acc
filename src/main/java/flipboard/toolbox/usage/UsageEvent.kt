/*
 * Builds analytics events from a category, an action and ordered data fields, then hands them to
 * the usage tracker. Callers get an event from create, chain set calls, then call submit. toString
 * renders the event for logs, and the nested enums' constant names are what appear in it.
 */
package flipboard.toolbox.usage

import flipboard.util.UsageTracker

/** One analytics event: an action in a category plus data fields, queued by [submit]. */
class UsageEvent private constructor(private val action: EventAction, private val category: EventCategory) {
    /**
     * Insertion order is kept, so fields print in the order they were set; setting a key again
     * replaces its value in place.
     */
    private val data = LinkedHashMap<CommonEventData, Any?>()

    /**
     * Returns the event itself so calls chain, as in create(...).set(type, x).set(nav_from, y).
     */
    operator fun set(key: CommonEventData, value: Any?): UsageEvent {
        data[key] = value
        return this
    }

    /** Queues the event; [sendNow] also flushes the queue at once (used before a screen closes). */
    @JvmOverloads
    fun submit(sendNow: Boolean = false) = UsageTracker.track(this, sendNow)

    /**
     * For example, a general/enter event with type=settings and nav_from=home prints general.enter
     * {type=settings,nav_from=home}.
     */
    override fun toString() = "$category.$action " + data.entries.joinToString(",", "{", "}") { "${it.key}=${it.value}" }

    enum class EventAction {
        enter, exit, comment, social_card_view, subscribe, unsubscribe, toggle_on, toggle_off, edit_home,
        display_item, tap_action, edit, show_find_friends, connect_find_friends, favorite, unfavorite
    }

    enum class EventCategory { general, item, firstlaunch, section, magazine, social, alert, push_message }

    enum class CommonEventData {
        type, method, success, nav_from, target_id, section_id, partner_id, view_count, time_spent, tap_count,
        filter, num_items, ad_id, ad_type, referring_section_id
    }

    enum class MethodEventData { new_user, existing_user, personalize, overflow_menu, cover }

    enum class EventDataType {
        settings, notification_settings, reset_data_and_settings, ngl_opt_in_settings, pin_widget_to_home,
        report_ad, personalize, add_to_home, remove_from_home, search_history, dynamic_home_feed_sheet,
        dynamic_home_feed_hidden_section_viewed, dynamic_home_feed_hide_forever_alert,
        dynamic_home_feed_hide_forever_confirm, dynamic_home_feed_unhide
    }

    enum class PrerollReason {
        pre_roll_fetch_in_progress, incompatible_app_version, duration_threshold, frequency_cap, show_ad,
        dont_show_ad, first_video, failed_to_create_tag
    }

    companion object {
        @JvmStatic
        fun create(action: EventAction, category: EventCategory) = UsageEvent(action, category)
    }
}
