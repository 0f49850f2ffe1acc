/*
 * Shows push notification switches in a content category and a social category, with the setting
 * keys for each group taken from the account configuration. Each switch starts from the user's
 * stored settings map and shows unchecked when the map lacks the key or is null. A click writes
 * the switch's new state into that map, sets a dirty flag and logs a subscribe or unsubscribe
 * usage event. The map is saved once, in onDestroy, and only if the flag was set. Creating the
 * fragment also logs an entry usage event for the notification settings screen.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import flipboard.app.R
import flipboard.service.AccountService
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import java.util.Locale

class PushNotificationSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Read once when the fragment is created. Toggles change this map and onDestroy writes the whole map
     * back. It may be null, in which case toggles are not recorded.
     */
    private val pushSettings = FlipboardManager.instance.user.getPushNotificationSettings()
    /**
     * Set by PushSettingClickListener and read in onDestroy.
     */
    private var settingsChanged = false

    override fun onDestroy() {
        // Only persist the settings if the user toggled something
        if (settingsChanged) {
            // The whole map is saved, including entries that no switch on this screen touched.
            FlipboardManager.instance.user.savePushNotificationSettings(pushSettings)
        }
        super.onDestroy()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.createPreferenceScreen(context).also { prefScreen ->
            val pushNotifSettings = AccountService.config.pushNotificationSettingsGrouped
            // When the configuration has no grouped settings, the screen is shown with no
            // preferences at all.
            if (pushNotifSettings != null) {
                // Content is added before social, so it appears first on screen.
                addSettingsCategory(prefScreen, R.string.push_settings_group_content, pushNotifSettings.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT"))
                addSettingsCategory(prefScreen, R.string.push_settings_group_social, pushNotifSettings.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL"))
            }
            setPreferenceScreen(prefScreen)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.notification_settings).submit()
    }

    private fun addSettingsCategory(prefScreen: PreferenceScreen, titleResId: Int, categorySettings: List<String>?) {
        // A null or empty group adds nothing, which keeps an empty category heading off the
        // screen.
        if (categorySettings != null && !categorySettings.isEmpty()) {
            val category = PreferenceCategory(prefScreen.context).also { pc ->
                pc.setTitle(titleResId)
                pc.setIconSpaceReserved(false)
            }
            prefScreen.addPreference(category)
            for (setting in categorySettings) {
                SwitchPreferenceCompat(prefScreen.context).also { pn ->
                    pn.setTitle(FlipboardManager.instance.getPushNotificationSettingTitle(setting))
                    // A key that is absent from the map, or a null map, leaves the switch
                    // unchecked.
                    val settingEnabled = pushSettings?.get(setting) ?: false
                    pn.setChecked(settingEnabled)
                    pn.setOnPreferenceClickListener(PushSettingClickListener(pn, setting, this, prefScreen, category))
                    pn.setIconSpaceReserved(false)
                }.also { category.addPreference(it) }
            }
        }
    }

    private class PushSettingClickListener(
        private val compat: SwitchPreferenceCompat,
        private val setting: String,
        private val fragment: PushNotificationSettingsFragment,
        prefScreen: PreferenceScreen,
        category: PreferenceCategory
    ) : Preference.OnPreferenceClickListener {

        override fun onPreferenceClick(preference: Preference): Boolean {
            // The switch has already toggled by the time this listener runs, so isChecked is the
            // new state. If the map is null, nothing is recorded but the dirty flag is still set.
            this.fragment.pushSettings?.put(setting, compat.isChecked)
            fragment.settingsChanged = true
            // The event type is the switch title lowercased with spaces turned into underscores,
            // so "Breaking News" becomes "breaking_news". Locale.ROOT keeps the lowercasing the
            // same whatever the device locale is.
            UsageEvent.create(
                    if (compat.isChecked) UsageEvent.EventAction.subscribe else UsageEvent.EventAction.unsubscribe,
                    UsageEvent.EventCategory.push_message).set(UsageEvent.CommonEventData.type, (compat.title.toString()).toLowerCase(Locale.ROOT).replace(" ", "_")).submit()
            return true
        }
    }
}
