package flipboard.activities

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import flipboard.app.R
import flipboard.app.TestServer
import flipboard.app.waitFor
import flipboard.gui.CommentsView
import flipboard.model.FeedItem
import flipboard.model.UserService
import flipboard.service.AppPreferences
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Comments: an item's thread is listed, a comment is posted; errors, a blank field and login. */
@RunWith(RobolectricTestRunner::class)
class CommentsTest {
    private val server = TestServer.start()
    private val manager = FlipboardManager.instance

    @Before
    fun setUp() = manager.completeFirstLaunch()

    @After
    fun stop() = server.stop()

    @Test
    fun listsTheThreadAndPostsAComment() {
        signIn("1001")
        val activity = open()
        val list = activity.findViewById<CommentsView>(R.id.comments_view)!!.getCommentaryRecyclerView()
        waitFor { list.adapter!!.itemCount == 2 }

        activity.commentEditText.setText("Take my money")
        activity.sendButton.performClick()
        waitFor { list.adapter!!.itemCount == 3 }
        assertEquals(3, serverComments().size)
        assertEquals("", activity.commentEditText.text.toString())
        waitFor { list.childCount == 3 }
        assertEquals("Take my money", list.getChildAt(2).findViewById<TextView>(R.id.comment_text)!!.text.toString())

        // Replying to c2, itself a reply to c1, joins c1's thread; the next comment is top-level again.
        list.getChildAt(1).findViewById<View>(R.id.comment_reply)!!.performClick()
        activity.commentEditText.setText("Me too")
        activity.sendButton.performClick()
        waitFor { serverComments().size == 4 }
        activity.commentEditText.setText("Anyone else?")
        activity.sendButton.performClick()
        waitFor { serverComments().size == 5 }
        assertEquals(listOf("c1", null), serverComments().drop(3).map { it.parentCommentId })
    }

    @Test
    fun failuresShowTheErrorAndABlankFieldHidesSend() {
        signIn("1001")
        val activity = open()
        activity.commentEditText.setText("x")
        waitFor { activity.sendButton.visibility == View.VISIBLE }
        activity.commentEditText.setText("")
        waitFor { activity.sendButton.visibility == View.INVISIBLE }

        // No server answers on this port.
        AppPreferences.getSharedPreferences().edit().putString(FlapClient.KEY_SERVER_URL, "http://127.0.0.1:1/").commit()
        assertEquals(activity.getString(R.string.comment_error_message), sendAndReadError(activity))
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(activity.getString(R.string.comment_error_message_offline), sendAndReadError(activity))
    }

    @Test
    fun withoutAccountTheTypedCommentIsPostedAfterLogin() {
        manager.user = User(User.ANONYMOUS_UID)
        val activity = open()
        activity.commentEditText.setText("After login")
        activity.sendButton.performClick()
        val login = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AccountLoginActivity::class.java.name, login.intent.component!!.className)

        signIn("1001") // what a successful login leaves behind
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, Intent())
        waitFor { serverComments().size == 3 }

        // A token the server no longer knows answers "relogin": the service login screen opens.
        signIn("9999")
        shadowOf(activity).clearNextStartedActivities()
        activity.commentEditText.setText("Again")
        activity.sendButton.performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(ServiceLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    private fun signIn(uid: String) {
        manager.user = User(uid).apply { updateAccounts(listOf(UserService().apply { service = "flipboard" })) }
    }

    private fun open(): CommentsActivity {
        val item = Gson().fromJson("""{"id":"tech-1","type":"post","title":"A phone that lasts a week","canReply":true}""", FeedItem::class.java)
        val section = Section("topic/technology", "topic", "Technology", "flipboard", null, false)
        val intent = CommentsActivity.createIntent(RuntimeEnvironment.getApplication(), section, item, "test", false)
        return Robolectric.buildActivity(CommentsActivity::class.java, intent).setup().visible().get()
    }

    private fun serverComments() = manager.flapClient.network.getComments("tech-1").blockingFirst().items[0].commentary

    private fun sendAndReadError(activity: CommentsActivity): String {
        activity.commentEditText.setText("Hello")
        activity.sendButton.performClick()
        var dialog: Dialog? = null
        waitFor { ShadowDialog.getLatestDialog().also { dialog = it }?.isShowing == true }
        return dialog!!.findViewById<TextView>(android.R.id.message)!!.text.toString().also { dialog!!.dismiss() }
    }

}
