/*
 * Robolectric tests open home's edit-home sheet as a given user and act on its rows: removing,
 * dragging, hiding and unhiding, and deleting a board. Each checks both the sheet's titles and the
 * favorites the server returns. openSheet must run first, because it sets list and count, which
 * row and titles read. Row 0 is always Cover Stories, which the server's favorites don't include,
 * so row positions are one ahead of server positions.
 */
package flipboard.gui.board

import android.content.DialogInterface
import flipboard.app.waitFor
import android.widget.ListView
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The edit-home sheet over the home carousel: the favorites listed, removed and reordered on the server. */
@RunWith(RobolectricTestRunner::class)
class EditHomeSheetTest {
    /**
     * A new server for each test instance, with the app's server URL setting pointing at it.
     */
    private val server = TestServer.start()
    /**
     * Set by openSheet; holds the sheet's rows.
     */
    private lateinit var list: RecyclerView
    /**
     * Set by openSheet; shows the "n of limit" count.
     */
    private lateinit var count: TextView

    /** Home → More options → Edit home as [uid], once the sheet lists [rows]. */
    private fun openSheet(uid: String, vararg rows: String) {
        FlipboardManager.instance.setLoggedInUser(User(uid))
        FlipboardManager.instance.completeFirstLaunch()
        // Blocking makes the config, and with it the limit, load before the sheet shows its count.
        AccountService.load().blockingFirst() // the server's config: 12 favorites allowed
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().visible().get()
        pickHomeOverflowItem(home, home.getString(R.string.edit_home))
        // The sheet is the latest dialog shown.
        val sheet = ShadowDialog.getLatestDialog()
        list = sheet.findViewById(R.id.fragment_favorites_reorder_recycler_view)!!
        count = sheet.findViewById(R.id.fragment_favorites_reorder_count_view)!!
        // Rows arrive from the server, so the sheet is ready only when all the given titles are
        // listed in order.
        waitFor { titles() == rows.toList() }
    }

    @After
    fun stop() = server.stop()

    // "reader" has three favorites on the stub server.
    private fun openReaderSheet() = openSheet("1001", "Cover Stories", "Technology", "Science", "Travel")

    @Test
    fun removingAFavoriteTakesItOffTheServerAndTheSheet() {
        openReaderSheet()
        // Four rows but a count of 3, since Cover Stories isn't counted, against the limit of 12.
        assertEquals(list.context.getString(R.string.free_profile_includes, 3, 12), count.text.toString())
        // Row 2 is Science; removing it asks for confirmation first.
        row(2).removeButton.performClick()
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor { titles() == listOf("Cover Stories", "Technology", "Travel") }
        assertEquals(listOf("topic/technology", "topic/travel"), favoritesOnServer())
        // The count drops to 2 of 12.
        assertEquals(list.context.getString(R.string.free_profile_includes, 2, 12), count.text.toString())
    }

    @Test
    fun aDropMovesTheFavoriteOnTheServerWithoutTheCoverStoriesRow() {
        openReaderSheet()
        // As the touch helper does: Travel (row 3) dragged over Science (row 2), then dropped.
        val drag = list.adapter as DragReorderCallback.Listener
        drag.onItemMove(list.findViewHolderForAdapterPosition(3)!!, list.findViewHolderForAdapterPosition(2)!!)
        // In rows, Travel moves from 3 to 2; on the server that is index 2 to 1, giving
        // technology, travel, science.
        drag.onItemDropped(3, null, 2, null)
        waitFor { favoritesOnServer() == listOf("topic/technology", "topic/travel", "topic/science") }
        waitFor { titles() == listOf("Cover Stories", "Technology", "Travel", "Science") }
    }

    // "editor" has a dynamic feed (Deals) and their own board (Weekend Trips) among the favorites.
    private fun openEditorSheet() = openSheet("1005", "Cover Stories", "Technology", "Science", "Deals", "Travel", "Weekend Trips")

    @Test
    fun aDropAfterADynamicFeedMovesTheDraggedFavorite() {
        openEditorSheet()
        val drag = list.adapter as DragReorderCallback.Listener
        drag.onItemMove(list.findViewHolderForAdapterPosition(5)!!, list.findViewHolderForAdapterPosition(4)!!)
        drag.onItemDropped(5, null, 4, null)
        // Weekend Trips (row 5) dropped on Travel (row 4) lands after Deals; the board's id is
        // looked up because the server assigns it.
        waitFor { favoritesOnServer() == listOf("topic/technology", "topic/science", "feed/deals", board(), "topic/travel") }
        waitFor { titles() == listOf("Cover Stories", "Technology", "Science", "Deals", "Weekend Trips", "Travel") }
    }

    @Test
    fun aHiddenDynamicFeedComesBackOnUnhide() {
        openEditorSheet()
        // Row 3 is Deals, a dynamic feed; its button opens an action popup instead of a dialog.
        row(3).removeButton.performClick()
        pickPopupAction(list.context.getString(R.string.cancel_subscription_button))
        // The hidden feed moves below a "Hidden" header row at the end.
        waitFor { titles() == listOf("Cover Stories", "Technology", "Science", "Travel", "Weekend Trips", "Hidden", "Deals") }
        // Row 6 is Deals under the header; tapping its button unhides it, and it comes back last.
        row(6).removeButton.performClick()
        waitFor { titles() == listOf("Cover Stories", "Technology", "Science", "Travel", "Weekend Trips", "Deals") }
        assertEquals(listOf("topic/technology", "topic/science", "topic/travel", board(), "feed/deals"), favoritesOnServer())
    }

    @Test
    fun deletingABoardDeletesItOnTheServer() {
        openEditorSheet()
        // Row 5 is the user's board, Weekend Trips.
        row(5).removeButton.performClick()
        pickPopupAction(list.context.getString(R.string.delete_section))
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { titles() == listOf("Cover Stories", "Technology", "Science", "Deals", "Travel") }
        // The server has no boards left.
        assertEquals(emptyList<Any>(), FlipboardManager.instance.flapClient.network.getAllBoards().blockingFirst().results)
    }

    /**
     * single() fails unless the server holds exactly one board.
     */
    private fun board() = FlipboardManager.instance.flapClient.network.getAllBoards().blockingFirst().results.single().remoteid

    /** Picks [title] in the action popup a row's button opened. */
    private fun pickPopupAction(title: String) {
        // The popup's content is a ListView of actions.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        // The action is matched on its text; first throws if no entry matches.
        popup.performItemClick(null, (0 until popup.adapter.count).first { popup.adapter.getItem(it).toString() == title }, 0)
    }

    private fun favoritesOnServer() =
        FlipboardManager.instance.flapClient.network.getFavorites(0, 0).blockingFirst().results.map { it.remoteid }

    /**
     * Throws if the row isn't bound, for instance when it is off screen.
     */
    private fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView as FavoritesReorderItemView

    /** Each row's title; the hidden sections' header row is its text. */
    private fun titles() = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)?.itemView.let { row ->
        (row as? FavoritesReorderItemView)?.titleTextView ?: row as? TextView }?.text.toString() }
}
