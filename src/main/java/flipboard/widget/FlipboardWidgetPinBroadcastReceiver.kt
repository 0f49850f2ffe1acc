/*
 * Logs a usage event whenever a broadcast arrives, recording a successful pin of the widget to the
 * home screen; the intent itself is not read.
 */
package flipboard.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import flipboard.toolbox.usage.UsageEvent

class FlipboardWidgetPinBroadcastReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.pin_widget_to_home)
            set(UsageEvent.CommonEventData.success, 1)
        }.submit()
    }
}
