/*
 * Schedules a one-shot alarm a day ahead that broadcasts back to this receiver. If the app still
 * reports first launch when it fires, the receiver posts a notification that opens the category
 * picker. cancelReminder drops both the pending alarm and any posted notification, and
 * onOpenedFromReminder submits a usage event tagged with the channel name. Scheduling and
 * cancelling share one PendingIntent identity, and notify and cancel share one notification id.
 */
package flipboard.receivers

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import flipboard.activities.FirstLaunchCategoryPickerActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/** Reminds a user who left first launch unfinished, once, a day later. */
class FirstLaunchReminderReceiver : BroadcastReceiver() {
    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
         */
        private const val DELAY_MS = 24 * 60 * 60 * 1000L
        private const val CHANNEL = "first_launch_reminder"
        private const val NOTIFICATION_ID = 1337

        /**
         * The same explicit intent and request code 0 give equal PendingIntents, so a new schedule
         * replaces the earlier alarm and cancelReminder finds it.
         */
        private fun alarmIntent(context: Context) = PendingIntent.getBroadcast(context, 0,
                Intent(context, FirstLaunchReminderReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT)

        @JvmStatic
        fun scheduleReminder(context: Context) {
            val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // RTC uses wall-clock time and does not wake the device, so delivery can come later
            // than exactly one day.
            alarms.set(AlarmManager.RTC, System.currentTimeMillis() + DELAY_MS, alarmIntent(context))
        }

        @JvmStatic
        fun cancelReminder(context: Context) {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarmIntent(context))
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
        }

        @JvmStatic
        fun onOpenedFromReminder() {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.push_message)
                    .set(UsageEvent.CommonEventData.type, CHANNEL)
                    .submit()
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Users who finished first launch in the meantime get no notification.
        if (!FlipboardManager.instance.isFirstLaunch()) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O; the channel must exist before notify, and
        // re-creating it each time is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL,
                    context.getString(R.string.first_launch_reminder_channel), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // The extra marks the reminder as the source; NEW_TASK is needed because a receiver
        // context has no activity task.
        val open = Intent(context, FirstLaunchCategoryPickerActivity::class.java)
                .putExtra("extra_from_reminder_notification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Auto-cancel removes the notification when tapped.
        manager.notify(NOTIFICATION_ID, NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getString(R.string.first_launch_reminder_title))
                .setContentText(context.getString(R.string.first_launch_reminder_text))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build())
    }
}
