/*
 * Builds the main settings screen in code rather than from XML, as a sequence of categories:
 * account, features, display, content, data, about, and developer tools in developer builds only.
 * onCreatePreferences assembles the tree and assigns it to the fragment in one step. Several
 * entries show a summary that is read from elsewhere; those summaries are refreshed in two ways. A
 * shared preference listener, registered in onCreate and removed in onDestroy, handles changes to
 * stored keys. Callbacks from launched activities, pickers or an Rx stream handle the rest. Login
 * and mute screens are started with the request codes in the companion object.
 */
package flipboard.preference

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.AboutActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.MuteActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.app.CcpaConsentManager
import flipboard.app.GdprConsentManager
import flipboard.service.AccountService
import flipboard.service.AppPreferences
import flipboard.service.EditionService
import flipboard.service.FlipboardManager
import flipboard.toolbox.rx.LifecycleBinding
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityResultUtil
import flipboard.util.ActivityUtil
import flipboard.util.ThemeSettings
import flipboard.util.WebUtil
import flipboard.app.R
import shared.rx.RxUtil
import core.util.rx.ObserverAdapter

class MainSettingsFragment : PreferenceFragmentCompat() {
    /**
     * Held in a field so the same instance can be unregistered in onDestroy. SharedPreferences
     * keeps registered listeners only weakly, so an unstored lambda could be collected and stop
     * firing.
     */
    private val preferenceChangeListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
            // Maps a changed storage key to the navigation entry whose summary depends on it.
            // findPreference returns null when that entry was never added, such as display mode in
            // demo mode, so the safe call simply skips it. Keys not listed are ignored.
            when (key) {
                "pref_key_day_night_mode" -> findPreference<Preference>("pref_key_display_theme")?.setSummary(ThemeSettings.getSelectedTheme().displayNameResId)
                "pref_key_ngl_toggle" -> findPreference<Preference>("pref_key_display_mode")?.setSummary(ViewModeSettingsFragment.getSummary())
                "cache_location", "cache_size" -> findPreference<Preference>("pref_key_content_cache")?.setSummary(CacheSettings.getCacheSummary())
                "mobile_data" -> findPreference<Preference>("pref_key_reduce_data_usage")?.setSummary(MediaDownloadSettingsFragment.getCurrentDisplayNameResId())
            }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must be set before any preference is attached, so that persistent entries such as the
        // fullscreen and autoplay checkboxes read and write the flipboard_settings file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val screen = preferenceManager.createPreferenceScreen(context)
        // Categories appear in the order they are added here. Assigning the finished screen last
        // means the whole tree is attached at once.
        addAccountCategory(screen)
        addFeaturesCategory(screen)
        addDisplayCategory(screen)
        addContentCategory(screen)
        addDataCategory(screen)
        addAboutCategory(screen)
        addDeveloperCategory(screen)
        preferenceScreen = screen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same listener is registered on both stores because the keys it watches are spread
        // across the user preferences and the app-wide preferences.
        AppPreferences.userPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener)
        AppPreferences.getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun onDestroy() {
        // Unregistering here matches the registration in onCreate. It stops summary updates to a
        // destroyed fragment's preferences.
        AppPreferences.userPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
        AppPreferences.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
        super.onDestroy()
    }

    /**
     * The category has no title. Logged in outside demo mode, it gets four entries. Logged in in
     * demo mode, it stays empty. Logged out, it gets login and update account.
     */
    private fun addAccountCategory(screen: PreferenceScreen) {
        val context = requireContext()
        val category = FLPreferenceCategory(context)
        // Keeps the entries in insertion order instead of sorting them.
        category.isOrderingAsAdded = true
        category.isIconSpaceReserved = false
        screen.addPreference(category)
        val user = FlipboardManager.instance.user
        if (user.isLoggedIn) {
            if (!FlipboardManager.instance.isDemoMode) {
                var preference: Preference = Preference(context)
                preference.setTitle(R.string.switch_to_new_simple_title)
                preference.setSummary(R.string.switch_to_new_summary)
                preference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // Passes false here and true for the accounts entry below. That flag is the
                    // only difference between the two login flows this screen can start.
                    launchLogin(false)
                    true
                }
                preference.isIconSpaceReserved = false
                category.addPreference(preference)
                preference = Preference(context)
                preference.setTitle(R.string.switch_to_new_accounts_title)
                preference.setSummary(R.string.switch_to_new_accounts_summary)
                preference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    launchLogin(true)
                    true
                }
                preference.isIconSpaceReserved = false
                category.addPreference(preference)
                preference = Preference(context)
                preference.setTitle(R.string.change_email)
                preference.intent = Intent(context, UpdateAccountActivity::class.java)
                preference.isIconSpaceReserved = false
                category.addPreference(preference)
                preference = Preference(context)
                preference.setTitle(R.string.reset_settings_title)
                preference.onPreferenceClickListener = Preference.OnPreferenceClickListener {

                    // The enter event is submitted before the dialog opens. The matching exit
                    // event is sent from the dismiss listener, so each opening is paired with one
                    // exit.
                    val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
                    event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.reset_data_and_settings
                    event.submit(true)

                    // Captured by the button and dismiss lambdas. The positive handler runs before
                    // the dialog dismisses, so the flag is already set when the exit event reads
                    // it.
                    var resetConfirmed = false

                    val dialog = MaterialAlertDialogBuilder(context)
                    dialog.setTitle(R.string.reset_settings_dialog_title)
                    dialog.setMessage(R.string.reset_settings_dialog_message)
                    dialog.setPositiveButton(R.string.reset_settings_dialog_positive) { _, _ ->
                        resetConfirmed = true
                        FlipboardManager.instance.logout(activity)
                    }
                    dialog.setNegativeButton(R.string.no, null)
                    // Fires for the positive button, the negative button and cancellation alike.
                    // Success is 1 only when reset was confirmed, otherwise 0.
                    dialog.setOnDismissListener {
                        val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
                        exitEvent[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.reset_data_and_settings
                        exitEvent[UsageEvent.CommonEventData.success] = if (resetConfirmed) 1 else 0
                        exitEvent.submit(true)
                    }
                    dialog.show()

                    true
                }
                preference.isIconSpaceReserved = false
                category.addPreference(preference)
            }
        } else {
            var preference: Preference = Preference(context)
            preference.setTitle(R.string.login)
            // Logged out, login opens SettingsFragment through the preference fragment mechanism
            // rather than launching AccountLoginActivity directly.
            preference.setFragment(SettingsFragment::class.java.name)
            preference.isIconSpaceReserved = false
            category.addPreference(preference)
            preference = Preference(context)
            preference.setTitle(R.string.update_account)
            preference.intent = Intent(context, UpdateAccountActivity::class.java)
            preference.isIconSpaceReserved = false
            category.addPreference(preference)
        }
    }

    private fun addFeaturesCategory(screen: PreferenceScreen) {
        val context = requireContext()
        val category = FLPreferenceCategory(context)
        category.isOrderingAsAdded = true
        category.isIconSpaceReserved = false
        screen.addPreference(category)
        // The notifications entry needs both the grouped config and the user's own notification
        // settings. If either is null, it is left out.
        if (AccountService.config.pushNotificationSettingsGrouped != null && FlipboardManager.instance.user.pushNotificationSettings != null) {
            val preference = FLPreference(context)
            preference.setTitle(R.string.notifications_pref_title)
            preference.setFragment(PushNotificationSettingsFragment::class.java.name)
            preference.value = "537"
            preference.isIconSpaceReserved = false
            category.addPreference(preference)
        }

        run {
            // always display widget customization option
            val preference = Preference(context)
            preference.setTitle(R.string.widget_preferences_title)
            preference.setFragment(WidgetSettingsFragment::class.java.name)
            preference.isIconSpaceReserved = false
            category.addPreference(preference)
        }
        // CCPA takes priority over GDPR, so at most one consent entry is added. When neither
        // manager is enabled, there is none.
        if (CcpaConsentManager.isEnabled()) {
            val preference = Preference(context)
            preference.setTitle(R.string.manage_ccpa_title)
            preference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // If the host is not a FlipboardActivity, nothing is shown. The click is still
                // reported as consumed.
                val activity = activity as? FlipboardActivity
                activity?.let {
                    CcpaConsentManager.show(it)
                }
                true
            }
            preference.isIconSpaceReserved = false
            category.addPreference(preference)
        } else if (GdprConsentManager.isEnabled()) {
            val preference: Preference = Preference(context)
            preference.setTitle(R.string.consent_manage)
            preference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val activity = activity as? FlipboardActivity
                activity?.let {
                    GdprConsentManager.show(it)
                }
                true
            }
            preference.isIconSpaceReserved = false
            category.addPreference(preference)
        }
    }

    private fun addDisplayCategory(screen: PreferenceScreen) {
        val category = PreferenceCategory(this.context)
        category.setTitle(R.string.prefcat_display)
        category.isIconSpaceReserved = false
        screen.addPreference(category)

        // View mode is omitted in demo mode and when requireDesktopLite is true. In those cases
        // the listener's lookup for pref_key_display_mode finds nothing.
        if (!FlipboardManager.instance.isDemoMode && !FlipboardManager.instance.requireDesktopLite()) {
            val preference = Preference(this.context)
            preference.key = "pref_key_display_mode"
            // Navigation entries are not persisted. Their keys exist only so the listener can find
            // them and update the summary.
            preference.isPersistent = false
            preference.setTitle(R.string.title_view_mode)
            preference.setSummary(ViewModeSettingsFragment.getSummary())
            preference.setFragment(ViewModeSettingsFragment::class.java.name)
            preference.isIconSpaceReserved = false
            category.addPreference(preference)
        }

        val preference = Preference(this.context)
        preference.key = "pref_key_display_theme"
        preference.isPersistent = false
        preference.setTitle(R.string.theme_settings_title)
        preference.setSummary(ThemeSettings.getSelectedTheme().displayNameResId)
        preference.fragment = ThemePickerFragment::class.java.name
        preference.isIconSpaceReserved = false
        category.addPreference(preference)
        val context = requireContext()
        val fullscreenPreference = FLCheckBoxPreference(context)
        fullscreenPreference.key = "fullscreen"
        fullscreenPreference.setTitle(R.string.full_screen_option)
        fullscreenPreference.setDefaultValue(false)
        fullscreenPreference.value = "549"
        // A checkbox toggles and stores its new value before the click listener runs. That lets
        // the system UI update pick up the fullscreen state just chosen.
        fullscreenPreference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val activity = activity as? FlipboardActivity
            activity?.let {
                activity.updateSystemUiVisibility()
            }
            true
        }
        fullscreenPreference.isIconSpaceReserved = false
        category.addPreference(fullscreenPreference)
    }

    private fun addContentCategory(screen: PreferenceScreen) {
        val category = PreferenceCategory(this.context)
        category.setTitle(R.string.prefcat_content)
        category.isIconSpaceReserved = false
        screen.addPreference(category)
        val context = requireContext()
        val mutedAuthorsPreference = Preference(context)
        mutedAuthorsPreference.setTitle(R.string.muted_authors_title)
        // Reads the current mute count each time it is called, so it can be reused after
        // MuteActivity returns. A count of 0 gives the none text, 1 the singular text, and 3 gives
        // the plural format filled with 3.
        fun summary(): String {
            val user = FlipboardManager.instance.user
            val state = user.stateCopy.state
            return when (val mutedAuthorCount = state.muteCount) {
                0 -> getString(R.string.settings_muted_authors_none)
                1 -> getString(R.string.settings_muted_authors_singular_format, 1)
                else -> getString(R.string.settings_muted_authors_plural_format, mutedAuthorCount)
            }
        }

        mutedAuthorsPreference.summary = summary()
        mutedAuthorsPreference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val activity = activity as? FlipboardActivity
            // The result callback recomputes the summary, whatever the result, so mutes changed in
            // MuteActivity show on return.
            activity?.startActivityFromPreference(Intent(context, MuteActivity::class.java), REQUEST_SHOW_MUTE) { _, _, _ ->
                mutedAuthorsPreference.summary = summary()
            }
            true
        }
        mutedAuthorsPreference.isIconSpaceReserved = false
        category.addPreference(mutedAuthorsPreference)
        val manageBlockedUsersPreference = Preference(context)
        manageBlockedUsersPreference.setTitle(R.string.manage_blocked_users_title)
        manageBlockedUsersPreference.intent = Intent(context, ManageBlockedUsersActivity::class.java)
        manageBlockedUsersPreference.isIconSpaceReserved = false
        category.addPreference(manageBlockedUsersPreference)
        // The host activity is checked once, while the screen is built. The entry exists only for
        // a FlipboardActivity host with the feature enabled.
        if (activity is FlipboardActivity && ActivityResultUtil.isEnabled()) {
            val manageRequestActivityPermissionsPreference = Preference(context)
            manageRequestActivityPermissionsPreference.setTitle(R.string.manage_report_permissions_title)
            manageRequestActivityPermissionsPreference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                ActivityResultUtil.show(activity as FlipboardActivity, "settings")
                // Returning false leaves the click unconsumed, so the preference goes on to its
                // default handling. This entry sets no intent or fragment.
                false
            }
            manageRequestActivityPermissionsPreference.isIconSpaceReserved = false
            category.addPreference(manageRequestActivityPermissionsPreference)
        }

        val editionPreference = FLPreference(context)
        editionPreference.setTitle(R.string.title_content_guide)
        editionPreference.value = "394"
        // Falls back to the none text when there is no current edition.
        fun contentGuideSummary(): String {
            val edition = EditionService.getCurrentEdition()
            return edition?.displayName ?: getString(R.string.settings_content_guide_none)
        }

        editionPreference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // The picker's callback refreshes the summary after a choice.
            EditionService.showEditionPicker(context) {
                editionPreference.summary = contentGuideSummary()
            }
            true
        }
        // Also refreshes the summary on every content guide update, delivered through the app's
        // schedulers. The subscription is bound to this fragment's lifecycle, so it ends with the
        // fragment.
        RxUtil.applySchedulers(EditionService.contentGuideUpdates()).compose(LifecycleBinding.bindTo(this)).doOnNext { editionPreference.summary = contentGuideSummary() }.subscribe(ObserverAdapter())

        editionPreference.isIconSpaceReserved = false
        category.addPreference(editionPreference)

        val autoplayVideoPreference = FLCheckBoxPreference(context)
        autoplayVideoPreference.key = "pref_key_autoplay_video_in_feeds"
        autoplayVideoPreference.setTitle(R.string.video_autoplay_in_feed)
        autoplayVideoPreference.setDefaultValue(true)
        autoplayVideoPreference.value = "805"
        autoplayVideoPreference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // By the time this runs the checkbox has already flipped, so isChecked is the new
            // state. The event type text follows it: enabled after turning it on, disabled after
            // turning it off.
            UsageEvent.create(UsageEvent.EventAction.toggle_on, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, getString(if (autoplayVideoPreference.isChecked) R.string.video_autoplay_in_feed_enabled else R.string.video_autoplay_in_feed_disabled))
                    .submit()
            true
        }
        autoplayVideoPreference.isIconSpaceReserved = false
        category.addPreference(autoplayVideoPreference)
    }

    private fun addDataCategory(screen: PreferenceScreen) {
        val category = PreferenceCategory(this.context)
        category.setTitle(R.string.prefcat_data)
        category.isIconSpaceReserved = false
        screen.addPreference(category)
        val context = requireContext()
        val mediaPreference = Preference(context)
        // This key and pref_key_content_cache let the listener refresh their summaries when
        // mobile_data, cache_location or cache_size change.
        mediaPreference.key = "pref_key_reduce_data_usage"
        mediaPreference.isPersistent = false
        mediaPreference.setTitle(R.string.data_downloads_title)
        mediaPreference.setSummary(MediaDownloadSettingsFragment.getCurrentDisplayNameResId())
        mediaPreference.fragment = MediaDownloadSettingsFragment::class.java.name
        mediaPreference.isIconSpaceReserved = false
        category.addPreference(mediaPreference)
        val cachePreference = FLPreference(context)
        cachePreference.key = "pref_key_content_cache"
        cachePreference.isPersistent = false
        cachePreference.setTitle(R.string.cache_setting_title)
        cachePreference.summary = CacheSettings.getCacheSummary()
        cachePreference.fragment = CacheSettings::class.java.name
        cachePreference.value = "550"
        cachePreference.isIconSpaceReserved = false
        category.addPreference(cachePreference)
    }

    private fun addAboutCategory(screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle(R.string.info_title)
        category.isIconSpaceReserved = false
        screen.addPreference(category)
        val rateAppPreference = Preference(context)
        rateAppPreference.setTitle(R.string.rate_app_title)
        rateAppPreference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // A detached fragment has no activity, so the store is opened only while attached. The
            // click counts as consumed either way.
            val activity = activity
            if (activity != null) {
                ActivityUtil.openAppStore(activity)
            }
            true
        }
        rateAppPreference.isIconSpaceReserved = false
        category.addPreference(rateAppPreference)
        val versionInfoPreference = Preference(context)
        versionInfoPreference.setTitle(R.string.product_and_version_title)
        val version = getString(R.string.version)
        val flipboard = FlipboardManager.instance
        // Combines the localized version label with the version name and build number. For
        // example, a label of Version, a name of 1.0 and build 42 give "Version 1.0, 42".
        versionInfoPreference.summary = "$version ${flipboard.versionName}, ${flipboard.buildNumber}"
        versionInfoPreference.intent = Intent(versionInfoPreference.context, AboutActivity::class.java)
        versionInfoPreference.isIconSpaceReserved = false
        category.addPreference(versionInfoPreference)
        val privacyPolicyPreference = Preference(context)
        privacyPolicyPreference.setTitle(R.string.privacy_policy)
        privacyPolicyPreference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // The link comes from the account config at click time, not when the screen is built.
            WebUtil.openUrl(privacyPolicyPreference.context, getString(R.string.privacy_policy), AccountService.config.privacyPolicyURLString, "settings")
            true
        }
        privacyPolicyPreference.isIconSpaceReserved = false
        category.addPreference(privacyPolicyPreference)
    }

    private fun addDeveloperCategory(screen: PreferenceScreen) {
        // Returns before anything is added, so non-developer builds have no developer category at
        // all.
        if (!FlipboardManager.instance.isDeveloperBuild()) {
            return
        }
        val category = PreferenceCategory(context)
        category.setTitle(R.string.prefcat_developer)
        category.isIconSpaceReserved = false
        screen.addPreference(category)
        // One variable is reused for each entry. Every entry is added to the category before the
        // variable is reassigned, so no entry is lost.
        var preference: Preference = Preference(context)
        preference.title = "Tools"
        preference.fragment = ToolsSettings::class.java.name
        preference.isIconSpaceReserved = false
        category.addPreference(preference)
        preference = Preference(context)
        preference.title = "Edu & Hints"
        preference.fragment = EduResetFragment::class.java.name
        preference.isIconSpaceReserved = false
        category.addPreference(preference)
        preference = Preference(context)
        preference.title = "Ads"
        preference.fragment = AdsSettings::class.java.name
        preference.isIconSpaceReserved = false
        category.addPreference(preference)
        preference = Preference(context)
        preference.title = "Labs"
        preference.fragment = LabsSettings::class.java.name
        preference.isIconSpaceReserved = false
        category.addPreference(preference)
        preference = Preference(context)
        preference.title = "Experiments"
        preference.fragment = ExperimentOverridesFragment::class.java.name
        preference.isIconSpaceReserved = false
        category.addPreference(preference)
        preference = Preference(context)
        preference.title = "Debug Logs"
        preference.fragment = DebugLogSettings::class.java.name
        preference.isIconSpaceReserved = false
        category.addPreference(preference)
    }

    /**
     * Does nothing if the host is not a FlipboardActivity.
     */
    private fun launchLogin(isLoginOnly: Boolean) {
        val activity = activity as? FlipboardActivity
        if (activity != null) {
            AccountLoginActivity.launch(activity, "settings", null, isLoginOnly, false, false, false, false, REQUEST_SHOW_LOGIN) { loginResult ->
                val context = context
                // The callback can run after the fragment has detached, when context is null. The
                // app restarts only if the login succeeded and the fragment is still attached.
                if (context != null && loginResult.isSuccessful) {
                    val intent = LaunchActivity.createIntent(context, "settings")
                    // Opens LaunchActivity in a fresh task and clears the existing one, so no
                    // screen from before the account change stays on the back stack.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Distinct request codes for the login and mute screens, so each result reaches its own
     * callback.
     */
    companion object {
        private const val REQUEST_SHOW_LOGIN = 1337
        private const val REQUEST_SHOW_MUTE = 1338
    }
}
