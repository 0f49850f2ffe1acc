package flipboard.activities

import android.app.Activity
import flipboard.app.waitFor
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import flipboard.app.R
import flipboard.app.TestServer
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Log in and create an account through the deprecated pass-through screens. */
@RunWith(RobolectricTestRunner::class)
class AccountLoginTest {
    private val server = TestServer.start()

    @Before
    fun setUp() {
        FlipboardManager.instance.completeFirstLaunch()
    }

    @After
    fun stop() = server.stop()

    @Test
    fun accountSelectionLogsInASeededUser() {
        val selection = Robolectric.buildActivity(AccountSelectionActivity::class.java).setup().get()
        val started = shadowOf(selection).nextStartedActivityForResult
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, started.intent).setup().get()
        assertFalse(button(login, R.string.account_login_need_account).isShown)

        submit(login, R.string.account_login_submit, "reader", "wrong")
        waitFor { texts(login).contains("The username or password you entered is incorrect.") }
        assertFalse(login.isFinishing)
        assertFalse(FlipboardManager.instance.user.isLoggedIn())

        submit(login, R.string.account_login_submit, "reader", "secret123")
        waitFor { login.isFinishing }
        shadowOf(selection).receiveResult(started.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        assertTrue(selection.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(selection).resultCode)
        val user = FlipboardManager.instance.user
        assertEquals("1001", user.uid)
        assertEquals("reader@example.com", user.getAccount("flipboard")!!.email)
    }

    @Test
    fun createAccountConnectsANewAccountAndRefusesATakenEmail() {
        val create = Robolectric.buildActivity(CreateAccountActivity::class.java,
                Intent().putExtra("extra_initialized_from_briefing", true)).setup().get()
        val started = shadowOf(create).nextStartedActivityForResult
        assertEquals("briefing", started.intent.getStringExtra("flipboard_nav_from"))
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, started.intent).setup().get()

        submit(login, R.string.account_login_create, "writer@example.com", "password1", "Nina New")
        waitFor { texts(login).contains("An account with this email address already exists.") }

        submit(login, R.string.account_login_create, "nina@example.com", "password1", "Nina New")
        waitFor { login.isFinishing }
        shadowOf(create).receiveResult(started.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        assertTrue(create.isFinishing)
        assertEquals("nina@example.com", FlipboardManager.instance.user.getAccount("flipboard")!!.email)
    }

    private fun submit(login: Activity, label: Int, email: String, password: String, name: String? = null) {
        val fields = allViews(login.window.decorView).filterIsInstance<EditText>().associateBy { it.hint.toString() }
        name?.let { fields.getValue(login.getString(R.string.account_login_name_hint)).setText(it) }
        fields.getValue(login.getString(R.string.account_login_email_hint)).setText(email)
        fields.getValue(login.getString(R.string.account_login_password_hint)).setText(password)
        button(login, label).performClick()
    }

    private fun button(activity: Activity, label: Int) =
            allViews(activity.window.decorView).filterIsInstance<Button>().first { it.text.toString() == activity.getString(label) }

    private fun texts(activity: Activity) = allViews(activity.window.decorView).filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }
}
