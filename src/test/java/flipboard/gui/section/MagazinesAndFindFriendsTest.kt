/*
 * Each test starts a TestServer, signs in user 1001, and opens GenericFragmentActivity for one
 * fragment type and target through open. The magazines test reads rows of the fragment's
 * RecyclerView. The find friends tests reach each ViewPager tab's FindFriendsListFragment through
 * the adapter and wait for items loaded from the server. Contacts is a content provider with fixed
 * rows, and only the email tab test registers it.
 */
package flipboard.gui.section

import flipboard.app.waitFor
import flipboard.app.visibleTexts
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager.widget.ViewPager
import flipboard.activities.GenericFragmentActivity
import flipboard.app.R
import flipboard.app.TestServer
import flipboard.gui.FollowButton
import flipboard.activities.SectionActivity
import flipboard.service.FlipboardManager
import flipboard.service.User
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.ContentServer

/** A profile's magazines, and find friends: its tabs, suggested users per service, following one, friends among the contacts, the connect prompt. */
@RunWith(RobolectricTestRunner::class)
class MagazinesAndFindFriendsTest {
    private lateinit var server: ContentServer
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server = TestServer.start()
        FlipboardManager.instance.completeFirstLaunch()
        FlipboardManager.instance.setLoggedInUser(User("1001"))
    }

    @After
    fun stop() = server.stop()

    /**
     * setup and visible take the activity through resume and attach its window, so visibleTexts
     * can see its views.
     */
    private fun open(type: Int, target: String) =
        Robolectric.buildActivity(GenericFragmentActivity::class.java, GenericFragmentActivity.buildIntent(context, null, type, "test", target)).setup().visible().get()

    /**
     * Collects texts depth-first in child order, so a magazine row's first text is its title.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun sectionMagazinesListsTheProfilesMagazinesAndOpensOne() {
        val activity = open(GenericFragmentActivity.FRAGMENT_SECTION_MAGAZINES, "flipboard/user/1001")
        val list = activity.findViewById<ViewGroup>(R.id.fragment_container)!!.getChildAt(0) as RecyclerView
        // Waits for the profile's two magazines to be bound.
        waitFor { list.childCount == 2 }
        assertEquals(listOf("Weekend Reads", "Design Notes"), (0 until 2).map { texts(list.getChildAt(it))[0] })

        list.getChildAt(0).performClick()
        // Tapping a magazine row starts SectionActivity.
        assertEquals(SectionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun findFriendsShowsSuggestedUsersAndFollowingOneIsRecorded() {
        val activity = open(GenericFragmentActivity.FRAGMENT_FIND_FRIENDS, "1001")
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)!!
        assertEquals(3, pager.adapter!!.count) // "flipboard", "twitter" and the email list: contacts may be read
        // Each tab names its source.
        assertEquals(listOf(R.string.find_friends_tab_app, R.string.find_friends_tab_twitter, R.string.find_friends_tab_email).map { context.getString(it) },
            visibleTexts(activity.findViewById(R.id.sliding_tabs)!!))
        // instantiateItem returns the page fragment at that position, and 0 is the flipboard tab.
        val tab = pager.adapter!!.instantiateItem(pager, 0) as FindFriendsListFragment
        val list = tab.requireView().findViewById<RecyclerView>(R.id.recycler_view)!!
        // Waits for at least two suggested users and for the first row to be laid out, so that its
        // follow button exists.
        waitFor { tab.items.size >= 2 && list.findViewHolderForAdapterPosition(0) != null }
        assertEquals(listOf("Walt Writer", "Pia Painter"), tab.items.take(2).map { it.title })

        val follow = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<FollowButton>(R.id.follow_button)!!
        follow.performClick()
        // The button changes to following once the follow succeeds.
        waitFor { follow.text.toString() == context.getString(R.string.follow_button_following) }
        val http = OkHttpClient()
        // Polls the server's flipboard suggestions until writer shows as followed; each poll is a
        // new call whose response use closes.
        waitFor {
            http.newCall(Request.Builder().url(server.baseUrl + "v1/social/suggestedFollowers/1001?service=flipboard").build()).execute()
                .use { it.body!!.string() }.contains("\"title\":\"Walt Writer\",\"username\":\"writer\",\"isFollowingAuthor\":true")
        }
    }

    /** One contact with two addresses, one of them Pia Painter's. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * A query on the Contacts URI yields one contact id, and any other URI yields two email
         * address rows, whatever the selection.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            if (uri == ContactsContract.Contacts.CONTENT_URI) MatrixCursor(arrayOf(ContactsContract.Contacts._ID)).apply { addRow(arrayOf("1")) }
            else MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Email.ADDRESS)).apply { addRow(arrayOf("Painter@example.com")); addRow(arrayOf("nobody@example.com")) }
        override fun getType(uri: Uri): String? = null
        /**
         * Writes are ignored: insert returns null, and delete and update report no rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun emailTabListsTheUsersAmongTheContacts() {
        // Registered under the contacts authority before the activity opens, so the email tab
        // reads these rows.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        val activity = open(GenericFragmentActivity.FRAGMENT_FIND_FRIENDS, "1001")
        val tabs = activity.findViewById<ViewGroup>(R.id.sliding_tabs)!!.getChildAt(0) as ViewGroup
        // The tab strip's first child holds one view per tab, and index 2 is the email tab.
        tabs.getChildAt(2).performClick()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)!!
        val tab = pager.adapter!!.instantiateItem(pager, 2) as FindFriendsListFragment
        // The fragment's view stays null until the fragment creates it.
        waitFor { tab.view != null && visibleTexts(tab.requireView()).contains("Pia Painter") }
        // Of the two addresses, only one belongs to a user.
        assertEquals(listOf("Pia Painter"), tab.items.map { it.title })
    }

    @Test
    fun unconnectedServiceTabPromptsToConnect() {
        val activity = open(GenericFragmentActivity.FRAGMENT_FIND_FRIENDS, "1001")
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)!!
        // Index 1 is the twitter tab, which the test expects to be unconnected.
        val tab = pager.adapter!!.instantiateItem(pager, 1) as FindFriendsListFragment
        waitFor { tab.view != null }
        val view = tab.requireView()
        // Nothing is asked of the server; the page offers the connection instead.
        assertEquals(false, tab.hasMore)
        // Its empty state shows a connect action and a non-empty message.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.empty_container)!!.visibility)
        assertEquals(context.getString(R.string.find_friends_connect_action), view.findViewById<TextView>(R.id.empty_action)!!.text.toString())
        assertTrue(view.findViewById<TextView>(R.id.empty_message)!!.text.isNotEmpty())
    }
}
