package flipboard.activities

import android.content.Context
import flipboard.app.waitFor
import android.net.ConnectivityManager
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonParser
import flipboard.app.R
import flipboard.app.TestServer
import flipboard.gui.IconButton
import flipboard.preference.byTitle
import flipboard.preference.openSettings
import flipboard.preference.shownFragment
import flipboard.service.FlipboardManager
import flipboard.service.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL

/** The change-email panel of the account settings, for a logged-in seeded user. */
@RunWith(RobolectricTestRunner::class)
class ChangeEmailTest {
    private val server = TestServer.start()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var panel: GenericActivity

    @Before
    fun openPanel() {
        val manager = FlipboardManager.instance
        manager.completeFirstLaunch()
        val info = manager.flapClient.network.login("reader", "secret123", false).blockingFirst()
        manager.setLoggedInUser(User(info.userid).apply { updateAccounts(info.myServices) })
        // As the signed-in user's settings open it.
        val settings = openSettings(null).get()
        shownFragment(settings).preferenceScreen.byTitle(settings.getString(R.string.change_email))!!.performClick()
        panel = Robolectric.buildActivity(UpdateAccountActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
    }

    @After
    fun stop() = server.stop()

    @Test
    fun validChangeReachesServerAndAccount() {
        assertEquals("reader@example.com", panel.requireViewById<TextView>(R.id.change_email_current).text.toString())
        type("rita@example.com", "secret123")
        save.performClick()
        waitFor { panel.isFinishing }
        assertEquals("rita@example.com", FlipboardManager.instance.user.getAccount("flipboard")!!.email)
        val onServer = JsonParser().parse(URL(server.baseUrl + "v1/flipboard/userInfo/1001").readText()).asJsonObject
        assertEquals("rita@example.com", onServer.getAsJsonArray("myServices")[0].asJsonObject.get("email").asString)
    }

    @Test
    fun saveNeedsAValidNewEmailAndAPasswordAndFailuresShowTheirReason() {
        for ((email, password) in listOf("rita@example" to "secret123", "reader@example.com" to "secret123", "rita@example.com" to "")) {
            type(email, password)
            assertFalse("$email/$password", save.isEnabled)
        }
        // The tint colours the button's background: gray while disabled, the brand red once valid.
        assertEquals(panel.getColor(R.color.gray_sixteen), save.backgroundTintList!!.defaultColor)
        type("rita@example.com", "wrong")
        assertNotNull(save.background)
        assertEquals(panel.getColor(R.color.brand_red), save.backgroundTintList!!.defaultColor)
        // A wrong password, sent twice from the keyboard while the first request runs: one request, one error.
        val passwordField = panel.requireViewById<TextView>(R.id.change_email_password)
        passwordField.onEditorAction(EditorInfo.IME_ACTION_DONE)
        passwordField.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor { save.text.toString() == panel.getString(R.string.change_email) }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("The password you entered is incorrect."), dialogMessages())
        assertFalse(panel.isFinishing)

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        save.performClick()
        waitFor { dialogMessages().size == 2 }
        assertTrue(dialogMessages().contains(panel.getString(R.string.no_network_connection)))
    }

    private val save get() = panel.requireViewById<IconButton>(R.id.change_email_button)

    private fun type(email: String, password: String) {
        panel.requireViewById<TextView>(R.id.change_email_new).text = email
        panel.requireViewById<TextView>(R.id.change_email_password).text = password
    }

    private fun dialogMessages() = ShadowDialog.getShownDialogs().map { it.requireViewById<TextView>(android.R.id.message).text.toString() }
}
