package flipboard.activities

import flipboard.app.waitFor
import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.ListView
import org.robolectric.RuntimeEnvironment
import com.nispok.snackbar.SnackbarManager
import flipboard.app.R
import flipboard.app.TestServer
import flipboard.service.FlipboardManager
import flipboard.service.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import stubserver.ContentServer

/** A magazine's contributors: the list, and an editor's removal with its confirm and undo prompts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp") // tall enough for every row
class ContributorListTest {
    private lateinit var server: ContentServer
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server = TestServer.start()
        FlipboardManager.instance.completeFirstLaunch()
        FlipboardManager.instance.setLoggedInUser(User("1001")) // the magazine's owner
    }

    @After
    fun stop() = server.stop()

    private fun open(): Pair<ActivityController<GenericFragmentActivity>, ListView> {
        val intent = GenericFragmentActivity.buildIntent(context, null, GenericFragmentActivity.FRAGMENT_CONTRIBUTORS, "test", "magazine/weekend-reads")
        val controller = Robolectric.buildActivity(GenericFragmentActivity::class.java, intent).setup().visible()
        waitFor { (controller.get().findViewById<ListView>(R.id.list)?.childCount ?: 0) >= 6 }
        return controller to controller.get().findViewById<ListView>(R.id.list)!!
    }

    private fun serverContributors() =
        FlipboardManager.instance.flapClient.network.magazineContributors("magazine/weekend-reads").blockingFirst().items.map { it.authorDisplayName }

    /** Long-presses the row, then takes the action of the confirm prompt and of the undo prompt when [undo]. */
    private fun remove(list: ListView, position: Int, undo: Boolean) {
        val action = context.resources.getIdentifier("sb__action", "id", context.packageName)
        list.getChildAt(position).performLongClick()
        ShadowLooper.idleMainLooper()
        SnackbarManager.getCurrentSnackbar().findViewById<View>(action)!!.performClick()
        ShadowLooper.idleMainLooper()
        if (undo) SnackbarManager.getCurrentSnackbar().findViewById<View>(action)!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun listsOwnerAndContributorsUnderTwoHeaders() {
        val (_, list) = open()
        val names = (0 until list.adapter.count).map { (list.adapter.getItem(it) as flipboard.model.Commentary).authorDisplayName }
        assertEquals(listOf(context.getString(R.string.owner_name_header_text), "Rita Reader",
            core.util.Format.format(context.getString(R.string.contributors_header_text), 3),
            "Walt Writer", "Pia Painter", "Carl Cook"), names)
        assertEquals(false, list.adapter.isEnabled(0))
        // The owner row has the owner's username and avatar.
        assertEquals("reader", list.getChildAt(1).findViewById<TextView>(R.id.contributor_username)!!.text.toString())
        assertEquals("https://img.example.com/reader.jpg", (list.adapter.getItem(1) as flipboard.model.Commentary).authorImage!!.image)
    }

    @Test
    fun inviteSharesAShortLinkToTheMagazine() {
        val (controller, _) = open()
        val activity = controller.get()
        shadowOf(activity).clickMenuItem(R.id.add_contributor_action)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val text = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val link = text.substringAfterLast(' ')
        assertEquals("https://example.com/section/magazine/weekend-reads", FlipboardManager.instance.flapClient.network.lengthenURL(link).blockingFirst().result)
    }

    @Test
    fun confirmedRemovalIsSentWhenTheScreenIsLeft() {
        val (controller, list) = open()
        remove(list, 4, undo = false)
        assertEquals(5, list.adapter.count)
        controller.pause()
        waitFor { serverContributors().size == 2 }
        assertEquals(listOf("Walt Writer", "Carl Cook"), serverContributors())
    }

    @Test
    fun undoKeepsTheContributor() {
        val (controller, list) = open()
        remove(list, 4, undo = true)
        assertEquals(6, list.adapter.count)
        controller.pause()
        Thread.sleep(300)
        assertEquals(3, serverContributors().size)
    }

    @Test
    fun onlyTheOwnerMayRemove() {
        FlipboardManager.instance.setLoggedInUser(User("1002"))
        val (_, list) = open()
        // Not an editor: the long press is not taken, and nothing is prompted.
        val before = SnackbarManager.getCurrentSnackbar()
        list.getChildAt(4).performLongClick()
        ShadowLooper.idleMainLooper()
        assertSame(before, SnackbarManager.getCurrentSnackbar())
    }
}
