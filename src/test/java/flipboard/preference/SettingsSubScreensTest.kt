/*
 * Opens each settings sub-screen through the shared openSettings, shownFragment and byTitle
 * helpers and checks what a tap there changes. The widget refresh interval must reach the widget
 * prefs, and the theme choice must reach ThemeSettings and Main's summary. A push setting must
 * reach the user only when the screen is destroyed. The test also checks an entry on the partner
 * ads screen and the input check of the developer-only dialog screen. stop() also sets the default
 * night mode back to MODE_NIGHT_NO, a process-wide setting the theme test can change.
 */
package flipboard.preference

import android.content.pm.ApplicationInfo
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import org.robolectric.RuntimeEnvironment
import flipboard.app.R
import flipboard.app.TestServer
import flipboard.gui.dialog.InputDialogFragment
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.util.ThemeSettings
import flipboard.widget.FlipboardWidgetManager
import flipboard.widget.FlipboardWidgetManager.Companion.UpdateInterval
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubserver.ContentServer

/** The settings sub-screens: widget interval, theme, push settings, partner ads and the dialog test screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsSubScreensTest {
    private val server: ContentServer = TestServer.start()

    @After
    fun stop() {
        server.stop()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    @Test
    fun choosingHourlyStoresAndReadsBackTheWidgetInterval() {
        FlipboardManager.instance.completeFirstLaunch()
        // The widget prefs are held once per process; a test before this one may have stored an interval.
        FlipboardWidgetManager.prefs.edit().clear().commit()
        val settings = openSettings(FLPreferenceActivity.TargetScreen.Widget).get()
        val screen = shownFragment(settings).preferenceScreen
        // The cast fails if Never is not shown as a RadioButtonPreference.
        val never = screen.byTitle(settings.getString(R.string.update_interval_never)) as RadioButtonPreference
        // Nothing stored yet: the screen stores Never and checks it.
        assertTrue(never.isChecked)
        assertEquals(UpdateInterval.NEVER, FlipboardWidgetManager.getRefreshInterval())

        // Hourly is stored at once and Never is unchecked, so the options act as one radio group.
        screen.byTitle(settings.getString(R.string.update_interval_hourly))!!.performClick()
        assertEquals(UpdateInterval.HOURLY, FlipboardWidgetManager.getRefreshInterval())
        assertFalse(never.isChecked)
        // A checked radio ignores a second tap.
        val hourly = screen.byTitle(settings.getString(R.string.update_interval_hourly)) as RadioButtonPreference
        hourly.performClick()
        assertTrue(hourly.isChecked)
    }

    @Test
    fun themeChoiceChangesTheThemeAndMainsSummary() {
        FlipboardManager.instance.completeFirstLaunch()
        val controller = openSettings(null)
        val main = shownFragment(controller.get()).preferenceScreen
        main.byTitle(controller.get().getString(R.string.theme_settings_title))!!.performClick()
        ShadowLooper.idleMainLooper()
        val picker = shownFragment(controller.get()) as ThemePickerFragment
        // Following the system keeps the day look here, so the screen is not recreated.
        picker.preferenceScreen.byTitle(controller.get().getString(R.string.theme_option_system))!!.performClick()
        ShadowLooper.idleMainLooper()
        // The choice is already readable through ThemeSettings before the picker is left.
        assertEquals(ThemeSettings.ThemeOption.SYSTEM, ThemeSettings.getSelectedTheme())

        val settings = controller.get()
        // Back on Main, the theme summary must reflect the new choice.
        settings.onSupportNavigateUp()
        ShadowLooper.idleMainLooper()
        val theme = shownFragment(settings).preferenceScreen.byTitle(settings.getString(R.string.theme_settings_title))!!
        assertEquals(settings.getString(R.string.theme_option_system), theme.summary)
    }

    @Test
    fun pushSettingSwitchedOffIsSavedWhenTheScreenCloses() {
        logIn("reader", "secret123")
        // Main offers the entry only when the server groups settings and the user has some.
        val main = openSettings(null).get()
        assertTrue(shownFragment(main).preferenceScreen.byTitle(main.getString(R.string.notifications_pref_title)) != null)

        // A second activity, opened straight on the push screen.
        val controller = openSettings(FLPreferenceActivity.TargetScreen.PushNotifications)
        val settings = controller.get()
        assertEquals(settings.getString(R.string.push_notifications_title), toolbarTitle(settings))
        // The switch is found by the title the server sends, while the user's map stores it under
        // new_follower.
        val follower = shownFragment(settings).preferenceScreen.byTitle("New Follower") as SwitchPreferenceCompat
        assertTrue(follower.isChecked)
        // The click turns the switch off on screen only.
        follower.performClick()
        ShadowLooper.idleMainLooper()
        // Stored only when the screen closes.
        assertEquals(true, User.load(AppPreferences.getSharedPreferences()).pushNotificationSettings["new_follower"])
        // Destroying the activity and idling the looper is the point where the change reaches both
        // the live user and the stored one.
        controller.pause().stop().destroy()
        ShadowLooper.idleMainLooper()
        assertEquals(false, FlipboardManager.instance.user.pushNotificationSettings["new_follower"])
        assertEquals(false, User.load(AppPreferences.getSharedPreferences()).pushNotificationSettings["new_follower"])
    }

    @Test
    fun partnerAdsScreenShowsTheAdPreferences() {
        FlipboardManager.instance.completeFirstLaunch()
        // Built directly because the partner ads screen is its own activity, not a target of
        // openSettings.
        val screen = Robolectric.buildActivity(PartnerAdsPreferenceActivity::class.java).setup().get()
        val shown = screen.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat
        assertTrue(shown.preferenceScreen.byTitle("Ad insertion range (flip)") != null)
    }

    @Test
    fun dialogTestInputDialogStaysOpenOnInvalidText() {
        FlipboardManager.instance.completeFirstLaunch()
        // A developer build.
        val info = RuntimeEnvironment.getApplication().applicationInfo
        // The Tools entry is looked up only after this flag is set; if it is missing, byTitle
        // returns null and the !! throws.
        info.flags = info.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val settings = openSettings(null).get()
        // Each tap opens the next screen through a fragment transaction on the main looper, so the
        // looper is idled before the next lookup.
        shownFragment(settings).preferenceScreen.byTitle("Tools")!!.performClick()
        ShadowLooper.idleMainLooper()
        shownFragment(settings).preferenceScreen.byTitle("Dialogs")!!.performClick()
        ShadowLooper.idleMainLooper()
        shownFragment(settings).preferenceScreen.byTitle("Dialog with edit text")!!.performClick()
        ShadowLooper.idleMainLooper()
        // The input dialog is found by the tag it is shown under, and its dialog is read as an
        // AlertDialog.
        val input = settings.supportFragmentManager.findFragmentByTag("edit_dialog") as InputDialogFragment
        val dialog = input.dialog as AlertDialog
        input.editText!!.setText("")
        // An AlertDialog button normally dismisses the dialog. The dialog staying open shows that
        // empty text is refused.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(dialog.isShowing)

        input.editText!!.setText("A fine title")
        // Non-blank text is accepted and the dialog closes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isShowing)
    }
}
