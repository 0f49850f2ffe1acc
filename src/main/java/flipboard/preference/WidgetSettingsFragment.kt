/*
 * Builds the widget settings screen from an optional pin-to-home-screen section followed by a
 * radio list of widget refresh intervals. The pin section exists only when the new-widget feature
 * flag is on and the device runs Android O or later. Its category is added in that case, but the
 * pin entry itself is added only if the system AppWidgetManager supports pin requests. The
 * interval section makes sure an interval is stored and then checks the row that matches
 * FlipboardWidgetManager's current interval. All interval rows share a holder for the checked row,
 * so a click unchecks the previous row and saves the new interval.
 */
package flipboard.preference

import android.annotation.TargetApi
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.util.FeatureFlags
import flipboard.app.R
import flipboard.toolbox.usage.UsageEvent
import flipboard.widget.FlipboardWidgetManager
import flipboard.widget.FlipboardWidgetMedium
import flipboard.widget.FlipboardWidgetPinBroadcastReceiver
import kotlin.jvm.internal.Ref

class WidgetSettingsFragment : PreferenceFragmentCompat() {

    /**
     * On click it logs a usage event and then asks the launcher to pin the medium widget.
     */
    private class PinWidgetClickListener(private val manager: AppWidgetManager, category: FLPreferenceCategory, private val context: Context) : Preference.OnPreferenceClickListener {
        /**
         * The annotation only tells lint about the API level. The listener is created only inside
         * the SDK check in addWidgetPinSection, and that check is what keeps requestPinAppWidget
         * off older devices.
         */
        @TargetApi(Build.VERSION_CODES.O)
        override fun onPreferenceClick(preference: Preference): Boolean {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .also { it.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.pin_widget_to_home) }.submit()
            val intent = Intent(context, FlipboardWidgetPinBroadcastReceiver::class.java)
            // The broadcast goes to FlipboardWidgetPinBroadcastReceiver. With request code 0 and
            // FLAG_UPDATE_CURRENT, repeated taps reuse the same PendingIntent instead of creating
            // new ones.
            val successCallback = PendingIntent.getBroadcast(context,
                    /* request code */0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val myProvider = ComponentName(context, FlipboardWidgetMedium::class.java)
            // This returns right away, and the system asks the user to confirm. The callback
            // broadcast is sent only once the widget is actually pinned.
            manager.requestPinAppWidget(myProvider, /* extras */null, successCallback)
            return true
        }
    }

    private class WidgetIntervalClickListener(
            private val radioPreference: RadioButtonPreference,
            private val interval: FlipboardWidgetManager.Companion.UpdateInterval,
            category: PreferenceCategory,
            context: Context,
            private val checked: Ref.ObjectRef<RadioButtonPreference>
    ) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            // Uncheck the previously selected option so only one stays checked
            if (checked.element != radioPreference) {
                checked.element?.setChecked(false)
                checked.element = radioPreference
            }
            // The interval is saved on every click, even when the current row is clicked again.
            FlipboardWidgetManager.setRefreshInterval(interval)
            return true
        }
    }

    private fun addWidgetPinSection(prefScreen: PreferenceScreen) {
        if (FeatureFlags.useNewWidget() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val context = requireContext()
            val category = FLPreferenceCategory(context).also { pc ->
                pc.setCompact(true)
                pc.setIconSpaceReserved(false)
            }
            prefScreen.addPreference(category)
            // getSystemService can return null, so the entry is skipped in that case. The category
            // added above still stays on the screen.
            val manager = context.getSystemService(AppWidgetManager::class.java)
            if (manager != null && manager.isRequestPinAppWidgetSupported) {
                Preference(context).also { preference ->
                    preference.setTitle(R.string.widget_pin_to_home_screen)
                    preference.setOnPreferenceClickListener(PinWidgetClickListener(manager, category, context))
                    preference.setIconSpaceReserved(false)
                }.also { category.addPreference(it) }
            }
        }
    }

    private fun addUpdateIntervalSection(prefScreen: PreferenceScreen) {
        val context = requireContext()
        val category = PreferenceCategory(context).also { pc ->
            pc.setTitle(R.string.widget_update_interval)
            pc.setIconSpaceReserved(false)
        }
        prefScreen.addPreference(category)
        // Default to never updating when no interval has been stored yet
        if (!FlipboardWidgetManager.prefs.contains("pref_key_widget_update_interval_millis")) {
            // Storing NEVER before the rows are built means the getRefreshInterval comparison
            // below sees a stored value, so NEVER is the checked row on a first visit.
            FlipboardWidgetManager.setRefreshInterval(FlipboardWidgetManager.Companion.UpdateInterval.NEVER)
        }
        val checked = Ref.ObjectRef<RadioButtonPreference>()
        // Rows follow the declaration order of UpdateInterval.
        FlipboardWidgetManager.Companion.UpdateInterval.values().forEach { interval ->
            RadioButtonPreference(context).also { radioPreference ->
                radioPreference.setTitle(interval.displayNameResId)
                // If the current interval equals none of the entries, no row starts checked and
                // the holder stays null, so the first click has nothing to uncheck.
                radioPreference.setChecked(FlipboardWidgetManager.getRefreshInterval() == interval)
                if (radioPreference.isChecked) {
                    checked.element = radioPreference
                }
                radioPreference.setOnPreferenceClickListener(WidgetIntervalClickListener(radioPreference, interval, category, context, checked))
                radioPreference.setIconSpaceReserved(false)

            }.also { category.addPreference(it) }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.createPreferenceScreen(context).also { prefScreen ->
            addWidgetPinSection(prefScreen)
            addUpdateIntervalSection(prefScreen)
            // The pin section is added before the interval section, so it sits above it whenever
            // it is present.
            setPreferenceScreen(prefScreen)
        }
    }
}
