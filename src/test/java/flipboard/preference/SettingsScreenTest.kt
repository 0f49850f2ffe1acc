/*
 * Drives FLPreferenceActivity under Robolectric. openSettings starts it the way the app does and
 * builds it from the recorded intent, and shownFragment and toolbarTitle read what is on screen.
 * byTitle finds a preference by its visible title, searching nested groups too. The tests check
 * the fragment and title each target screen gets, Main's entries for a signed-in user, the
 * activities and pages the entries open, summaries refreshed from stored or server state, and that
 * confirming reset signs out and closes the screen. The top-level helpers are internal so the
 * sub-screen tests in this package reuse them.
 */
package flipboard.preference

import android.app.Activity
import flipboard.app.waitFor
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import org.robolectric.RuntimeEnvironment
import flipboard.activities.AccountLoginActivity
import flipboard.activities.MuteActivity
import flipboard.app.R
import flipboard.app.TestServer
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.AccountService
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubserver.ContentServer

/** The settings screen: which screen opens with which title, Main's entries and what they open. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * Its baseUrl is used to check the help link.
     */
    private val server: ContentServer = TestServer.start()

    @After
    fun stop() = server.stop()

    @Test
    fun startForScreenOpensTheChosenScreenWithItsTitle() {
        FlipboardManager.instance.completeFirstLaunch()
        // Target Widget must show the widget fragment under the widget's own title, not Main's.
        val widget = openSettings(FLPreferenceActivity.TargetScreen.Widget).get()
        assertEquals(widget.getString(R.string.widget_title), toolbarTitle(widget))
        assertTrue(shownFragment(widget) is WidgetSettingsFragment)

        // An unknown ordinal opens Main.
        val app = RuntimeEnvironment.getApplication()
        // Built by hand because startForScreen only takes TargetScreen values.
        val unknown = Intent(app, FLPreferenceActivity::class.java).putExtra("extra_target_screen", 7)
        val main = Robolectric.buildActivity(FLPreferenceActivity::class.java, unknown).setup().get()
        assertEquals(main.getString(R.string.settings_title), toolbarTitle(main))
        assertTrue(shownFragment(main) is MainSettingsFragment)
    }

    @Test
    fun mainShowsTheUsersCategoriesAndThemeOpensThePicker() {
        // Signing in first makes Main build its signed-in entries.
        logIn("reader", "secret123")
        val settings = openSettings(null).get()
        val screen = shownFragment(settings).preferenceScreen
        // Each title must be found anywhere in the tree, nested categories included. The title
        // string is the assertion message, so a failure names the missing entry.
        for (title in listOf(R.string.switch_to_new_simple_title, R.string.reset_settings_title, R.string.widget_preferences_title,
                R.string.prefcat_display, R.string.prefcat_content, R.string.prefcat_data, R.string.info_title)) {
            assertNotNull(settings.getString(title), screen.byTitle(settings.getString(title)))
        }
        // Logged-in entries replace the logged-out ones.
        assertEquals(null, screen.byTitle(settings.getString(R.string.login)))

        // The click swaps fragments through a transaction that commits on the main looper, hence
        // the idle before checking.
        screen.byTitle(settings.getString(R.string.theme_settings_title))!!.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(shownFragment(settings) is ThemePickerFragment)
        assertEquals(settings.getString(R.string.theme_settings_title), toolbarTitle(settings))
        // Up pops back to Main and brings back its title.
        settings.onSupportNavigateUp()
        ShadowLooper.idleMainLooper()
        assertTrue(shownFragment(settings) is MainSettingsFragment)
        assertEquals(settings.getString(R.string.settings_title), toolbarTitle(settings))
    }

    @Test
    fun mutedAuthorsSummaryFollowsTheUsersMuteCountOnReturn() {
        logIn("reader", "secret123")
        val settings = openSettings(null).get()
        val muted = shownFragment(settings).preferenceScreen.byTitle(settings.getString(R.string.muted_authors_title))!!
        // Before the mute screen has read the server, the user's state holds no muted authors, so
        // the summary shows the none text.
        assertEquals(settings.getString(R.string.settings_muted_authors_none), muted.summary)

        muted.performClick()
        // The click starts MuteActivity for a result, and Robolectric only records the intent.
        val intent = shadowOf(settings).nextStartedActivity
        assertEquals(MuteActivity::class.java.name, intent.component!!.className)
        // The mute screen reads the server's state: the reader muted three authors.
        Robolectric.buildActivity(MuteActivity::class.java, intent).setup()
        waitFor { FlipboardManager.instance.user.stateCopy.state.muteCount == 3 }
        // Delivering RESULT_OK to the settings activity makes it re-read the count, so the summary
        // now uses the plural format with 3.
        shadowOf(settings).receiveResult(intent, Activity.RESULT_OK, null)
        assertEquals(settings.getString(R.string.settings_muted_authors_plural_format, 3), muted.summary)
    }

    @Test
    fun aboutShowsTheVersionAndRateOpensTheStoreAndPrivacyPolicyOpensTheServersAddress() {
        FlipboardManager.instance.completeFirstLaunch()
        // Loads the account config from the stub server, the source of the privacy policy address
        // checked below.
        AccountService.load().blockingFirst()
        val settings = openSettings(null).get()
        val screen = shownFragment(settings).preferenceScreen
        assertEquals("Version 1.0, 1", screen.byTitle(settings.getString(R.string.product_and_version_title))!!.summary)
        screen.byTitle(settings.getString(R.string.rate_app_title))!!.performClick()
        // Rate starts a market: URI for this package from the settings activity.
        assertEquals("market://details?id=${settings.packageName}", shadowOf(settings).nextStartedActivity.dataString)

        screen.byTitle(settings.getString(R.string.privacy_policy))!!.performClick()
        // The chooser is started from the application, not the activity, so it is read from the
        // application's shadow. Its wrapped intent carries the address.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("https://example.com/privacy", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
    }

    @Test
    fun contentGuideSummaryShowsTheStoredEditionOnOpen() {
        FlipboardManager.instance.completeFirstLaunch()
        // commit writes synchronously, so the edition is stored before the screen reads it.
        AppPreferences.getSharedPreferences().edit().putString("content_guide_edition", "en_US").commit()
        val settings = openSettings(null).get()
        val edition = shownFragment(settings).preferenceScreen.byTitle(settings.getString(R.string.title_content_guide))!!
        // The edition's display name arrives later, so the test polls instead of checking once.
        waitFor { edition.summary?.toString() == "English (US)" }
    }

    @Test
    fun rowActionIconOpensTheRowsHelpPageOnTheServer() {
        FlipboardManager.instance.completeFirstLaunch()
        val settings = openSettings(null).get()
        val fragment = shownFragment(settings)
        // RecyclerView binds only the rows on screen, so the test scrolls to the row before
        // looking for its action icon.
        fragment.scrollToPreference(fragment.preferenceScreen.byTitle(settings.getString(R.string.full_screen_option))!!)
        waitFor { views(settings.window.decorView).any { it.id == R.id.preference_action } }
        views(settings.window.decorView).first { it.id == R.id.preference_action }.performClick()
        // The help page address is built on the server's base URL.
        assertEquals("${server.baseUrl}help/549", shadowOf(settings).nextStartedActivity.dataString)
    }

    @Test
    fun resetConfirmedLogsTheUserOut() {
        logIn("reader", "secret123")
        val settings = openSettings(null).get()
        shownFragment(settings).preferenceScreen.byTitle(settings.getString(R.string.reset_settings_title))!!.performClick()
        // Reset asks for confirmation first; the latest dialog shown is that confirmation.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the work posted by the button run before the checks.
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isShowing)
        assertFalse(FlipboardManager.instance.user.isLoggedIn())
        assertTrue(settings.isFinishing)
    }
}

/** Opens the settings as the app does; null opens Main through start(). */
internal fun openSettings(screen: FLPreferenceActivity.TargetScreen?): ActivityController<FLPreferenceActivity> {
    val app = RuntimeEnvironment.getApplication()
    // Both calls only record an intent on the application's shadow. Building from that intent
    // keeps the extras the app sets.
    if (screen == null) FLPreferenceActivity.start(app) else FLPreferenceActivity.startForScreen(app, screen)
    val controller = Robolectric.buildActivity(FLPreferenceActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    // Lets the first fragment transaction commit, so shownFragment finds a fragment.
    ShadowLooper.idleMainLooper()
    return controller
}

/** Ends first launch and signs in through the login screen against the stub server. */
internal fun logIn(email: String, password: String) {
    FlipboardManager.instance.completeFirstLaunch()
    // The config is loaded before the login screen is built.
    AccountService.load().blockingFirst()
    val login = Robolectric.buildActivity(AccountLoginActivity::class.java).setup().get()
    // Only visible text fields count. The first is filled as email and the second as password, so
    // a layout that reorders them breaks logIn.
    val fields = views(login.window.decorView).filterIsInstance<EditText>().filter { it.visibility == View.VISIBLE }
    fields[0].setText(email)
    fields[1].setText(password)
    // The first Button in the tree is taken as the submit button.
    views(login.window.decorView).filterIsInstance<Button>().first().performClick()
    // Sign-in finishes asynchronously against the stub server, so the helper polls until the user
    // is logged in.
    waitFor { FlipboardManager.instance.user.isLoggedIn() }
}

/**
 * The cast fails with an exception, rather than returning null, if the container holds no
 * preference fragment.
 */
internal fun shownFragment(activity: FLPreferenceActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat

/**
 * Reads the app's toolbar, not the activity's own title.
 */
internal fun toolbarTitle(activity: Activity) = activity.findViewById<FLToolbar>(R.id.toolbar)!!.title.toString()

/**
 * Depth-first over nested groups. Returns the first preference whose title equals the given one
 * exactly, and a group can match itself. Returns null when nothing matches.
 */
internal fun PreferenceGroup.byTitle(title: String): Preference? {
    for (i in 0 until preferenceCount) {
        val preference = getPreference(i)
        if (preference.title?.toString() == title) return preference
        if (preference is PreferenceGroup) preference.byTitle(title)?.let { return it }
    }
    return null
}

/**
 * Flattens the tree in pre-order, root first.
 */
internal fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
