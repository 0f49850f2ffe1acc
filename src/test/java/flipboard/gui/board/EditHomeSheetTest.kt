package flipboard.gui.board

import android.content.DialogInterface
import flipboard.app.waitFor
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.app.TestServer
import flipboard.gui.recyclerview.DragReorderCallback
import flipboard.service.AccountService
import flipboard.service.FlipboardManager
import flipboard.service.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The edit-home sheet over the home carousel: the favorites listed, removed and reordered on the server. */
@RunWith(RobolectricTestRunner::class)
class EditHomeSheetTest {
    private val server = TestServer.start()
    private lateinit var list: RecyclerView
    private lateinit var count: TextView

    @Before
    fun openSheet() {
        // "reader" has three favorites on the stub server.
        FlipboardManager.instance.setLoggedInUser(User("1001"))
        FlipboardManager.instance.completeFirstLaunch()
        AccountService.load().blockingFirst() // the server's config: 12 favorites allowed
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().visible().get()
        pickHomeOverflowItem(home, home.getString(R.string.edit_home))
        val sheet = ShadowDialog.getLatestDialog()
        list = sheet.findViewById(R.id.fragment_favorites_reorder_recycler_view)!!
        count = sheet.findViewById(R.id.fragment_favorites_reorder_count_view)!!
        waitFor { titles() == listOf("Cover Stories", "Technology", "Science", "Travel") }
    }

    @After
    fun stop() = server.stop()

    @Test
    fun removingAFavoriteTakesItOffTheServerAndTheSheet() {
        assertEquals(list.context.getString(R.string.free_profile_includes, 3, 12), count.text.toString())
        row(2).removeButton.performClick()
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor { titles() == listOf("Cover Stories", "Technology", "Travel") }
        assertEquals(listOf("topic/technology", "topic/travel"), favoritesOnServer())
        assertEquals(list.context.getString(R.string.free_profile_includes, 2, 12), count.text.toString())
    }

    @Test
    fun aDropMovesTheFavoriteOnTheServerWithoutTheCoverStoriesRow() {
        // As the touch helper does: Travel (row 3) dragged over Science (row 2), then dropped.
        val drag = list.adapter as DragReorderCallback.Listener
        drag.onItemMove(list.findViewHolderForAdapterPosition(3)!!, list.findViewHolderForAdapterPosition(2)!!)
        drag.onItemDropped(3, null, 2, null)
        waitFor { favoritesOnServer() == listOf("topic/technology", "topic/travel", "topic/science") }
        waitFor { titles() == listOf("Cover Stories", "Technology", "Travel", "Science") }
    }

    private fun favoritesOnServer() =
        FlipboardManager.instance.flapClient.network.getFavorites(0, 0).blockingFirst().results.map { it.remoteid }

    private fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView as FavoritesReorderItemView

    private fun titles() = (0 until list.adapter!!.itemCount).map { (list.findViewHolderForAdapterPosition(it)?.itemView as? FavoritesReorderItemView)?.titleTextView?.text.toString() }
}
