package flipboard.preference

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.res.StringIds
import flipboard.service.AccountService
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import java.util.Locale

class PushNotificationSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Read once when the fragment is created. Toggles change this map and e2 writes the whole map
     * back. It may be null, in which case toggles are not recorded.
     */
    private val pushSettings = FlipboardManager.getInstance().getUser().getPushNotificationSettings()
    private var settingsChanged = false

    override fun e2() {
        // Only persist the settings if the user toggled something
        if (settingsChanged) {
            FlipboardManager.getInstance().getUser().savePushNotificationSettings(pushSettings)
        }
        super.e2()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        G3().a(O0()).also { prefScreen ->
            val pushNotifSettings = AccountService.getUserSettings().getPushNotificationSettingsGrouped()
            // If the account has no grouped settings, no categories are added and the screen stays
            // empty.
            if (pushNotifSettings != null) {
                addSettingsCategory(prefScreen, StringIds.push_settings_group_content, pushNotifSettings.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT"))
                addSettingsCategory(prefScreen, StringIds.push_settings_group_social, pushNotifSettings.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL"))
            }
            R3(prefScreen)
        }
    }

    override fun Z1(savedInstanceState: Bundle?) {
        super.Z1(savedInstanceState)
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.notification_settings).submit()
    }

    private fun addSettingsCategory(prefScreen: PreferenceScreen, titleResId: Int, categorySettings: List<String>?) {
        // A null or empty group adds nothing, so no section title appears without switches under
        // it.
        if (categorySettings != null && !categorySettings.isEmpty()) {
            val socialCat = PreferenceCategory(prefScreen.w()).also { pc ->
                pc.T0(titleResId)
                pc.G0(false)
            }
            prefScreen.b1(socialCat)
            for (setting in categorySettings) {
                SwitchPreferenceCompat(prefScreen.w()).also { pn ->
                    pn.U0(FlipboardManager.getInstance().getPushNotificationSettingTitle(setting))
                    // A setting missing from the map, or a null map, shows as off.
                    val settingEnabled = pushSettings?.get(setting) ?: false
                    pn.c1(settingEnabled)
                    pn.setOnPreferenceClickListener(PushSettingClickListener(pn, setting, this, prefScreen, socialCat))
                    pn.G0(false)
                }.also { socialCat.b1(it) }
            }
        }
    }

    private class PushSettingClickListener(
        private val compat: SwitchPreferenceCompat,
        private val setting: String,
        private val fragment: PushNotificationSettingsFragment,
        prefScreen: PreferenceScreen,
        socialCat: PreferenceCategory
    ) : Preference.OnPreferenceClickListener {

        override fun onPreferenceClick(preference: Preference): Boolean {
            this.fragment.pushSettings?.put(setting, compat.b1())
            fragment.settingsChanged = true
            // The event type is lowercased with Locale.ROOT and spaces become underscores, e.g.
            // "Breaking News" gives "breaking_news". ROOT keeps the result the same under any
            // device locale, such as Turkish.
            UsageEvent.create(
                    if (compat.b1()) UsageEvent.EventAction.subscribe else UsageEvent.EventAction.unsubscribe,
                    UsageEvent.EventCategory.push_message).set(UsageEvent.CommonEventData.type, (compat.P().toString()).toLowerCase(Locale.ROOT).replace(" ", "_")).submit()
            return true
        }
    }
}
