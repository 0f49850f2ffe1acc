/*
 * Tests sign in user 1002, open HomeCarouselActivity with no intent, and drive topic
 * customization: the customize sheet with its tag picker, search, done and cancel buttons, the
 * board it saves, and FollowTopicDialog. Server state is read back through blocking calls on the
 * flapClient network, and toasts and dialogs through Robolectric shadows. pickHomeOverflowItem,
 * also used by HomeCarouselTest, finds the More options control on the current carousel page and
 * fires the menu item with the given title.
 */
package flipboard.gui.board

import android.content.DialogInterface
import flipboard.app.waitFor
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import flipboard.app.R
import flipboard.app.TestServer
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import flipboard.gui.OverflowMenu
import flipboard.gui.TopicTagView
import flipboard.gui.section.item.HeroItemView
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Taps "More options" on the shown home page and picks the overflow item titled [title]. */
internal fun pickHomeOverflowItem(home: HomeCarouselActivity, title: String) {
    // Depth-first search that returns the first view, the root included, that match accepts.
    fun find(view: View, match: (View) -> Boolean): View? = if (match(view)) view else
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), match) } }
    val more = home.getString(R.string.more_options)
    // Waits until a More options label is shown anywhere, since the page binds after setup.
    waitFor { find(home.window.decorView) { it is TextView && it.isShown && it.text.toString() == more } != null }
    val pager = find(home.window.decorView) { it is ViewPager2 } as ViewPager2
    // ViewPager2 keeps its pages in an internal RecyclerView at child 0, and searching only the
    // current position's item view avoids clicking the label on a neighbouring page. The holder is
    // null, and !! throws, if that position is not laid out.
    val page = ((pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem))!!.itemView
    find(page) { it is TextView && it.text.toString() == more }!!.performClick()
    val menu = ShadowPopupMenu.getLatestPopupMenu().menu
    val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title.toString() == title }
    // first throws if no item has the title; performIdentifierAction fires the item by its id.
    menu.performIdentifierAction(item.itemId, 0)
}

/** Customize a topic from home: the topic sheet, the board it saves, the follow dialog. */
@RunWith(RobolectricTestRunner::class)
class TopicCustomizeTest {
    private val server = TestServer.start()
    private lateinit var activity: HomeCarouselActivity
    /**
     * A getter, so each use reads the manager's current client.
     */
    private val network get() = FlipboardManager.instance.flapClient.network

    @Before
    fun openHome() {
        // "writer" has no boards and no favorites on the stub server.
        FlipboardManager.instance.setLoggedInUser(User("1002"))
        FlipboardManager.instance.completeFirstLaunch()
        // Built without an intent and not made visible.
        activity = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
    }

    @After
    fun stop() = server.stop()

    @Test
    fun customizeFromTheCarouselMenuCreatesABoardAndFollowsTheTopic() {
        val topic = Section("topic/technology", "topic", "Technology", "flipboard", null, false)
        OverflowMenu(activity, activity.contentView()).apply {
            // The empty lambda ignores the menu's callback, because the test only needs the
            // options to be added.
            addBoardCarouselOverflowOptions(activity, topic, UsageEvent.MethodEventData.overflow_menu, "home_carousel") {}
            show()
        }
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        assertEquals(activity.getString(R.string.customize_topic), menu.getItem(0).title.toString())
        menu.performIdentifierAction(menu.getItem(0).itemId, 0)

        // The picker fills after the sheet opens, so the test waits for the three tags it uses.
        waitFor { tags().containsAll(listOf("Artificial Intelligence", "Design", "Space")) }
        tag("Artificial Intelligence").performClick()
        tag("Design").performClick()
        sheetView(R.id.topic_customize_done).performClick()

        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(activity.getString(R.string.topic_customize_saved), ShadowToast.getTextOfLatestToast())
        // The user starts with no boards, so single also checks that exactly one was created; its
        // subsections are the root topic plus the two tags picked.
        val board = network.getAllBoards().blockingFirst().results.single()
        assertEquals("topic/technology", board.rootTopic.remoteid)
        assertEquals(setOf("topic/technology", "topic/ai", "topic/design"), board.subsections.map { it.remoteid }.toSet())

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button follows the topic, after which the server's favorites must be
        // exactly that one topic.
        waitFor { favoritesOnServer() == listOf("topic/technology") }
    }

    @Test
    fun followingWithAFullHomeSaysHomeIsFull() {
        // The stub server allows 12 favorites.
        (1..12).forEach { FavoritesManager.addFavorite(Section("topic/extra$it", "topic", "Extra $it", "flipboard", null, false), "test").blockingFirst() }
        // With 12 favorites already added, following one more must fail with the home-full toast.
        FollowTopicDialog.show(activity, Section("topic/space", "topic", "Space", "flipboard", null, false), "layout_nav_bar")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.home_full_error) }
    }

    @Test
    fun coverSheetRequiresASelectionAndSearchesTopics() {
        // A topic group must keep at least one topic.
        val group = Section("topic/space", "topicgroup", "Space", "flipboard", null, false)
        val cover = HeroItemView(activity).apply { homeCarouselCover = true }
        // The group is passed as both section arguments with an empty item, and the cover's
        // section actions button opens the customize sheet.
        cover.bindItem(group, group, FeedItem())
        cover.findViewById<View>(R.id.iv_hero_section_actions)!!.performClick()
        waitFor { tags().isNotEmpty() }

        // Done with nothing selected shows the error toast and keeps the sheet open.
        sheetView(R.id.topic_customize_done).performClick()
        assertEquals(activity.getString(R.string.topic_customize_empty_selection_error), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.bottomSheetLayout.isSheetShowing())

        // Focus goes to the search bar before its text is set.
        sheetView(R.id.topic_customize_search_bar).apply { requestFocus() }
        (sheetView(R.id.topic_customize_search_bar) as EditText).setText("sci")
        // Searching for sci narrows the picker to exactly one tag.
        waitFor { tags() == listOf("Science") }

        sheetView(R.id.topic_customize_cancel).performClick()
        assertTrue(!activity.bottomSheetLayout.isSheetShowing())
        // Cancel closes the sheet without saving any board.
        assertTrue(network.getAllBoards().blockingFirst().results.isEmpty())
    }

    private fun favoritesOnServer() = network.getFavorites(0, 0).blockingFirst().results.map { it.remoteid }

    private fun sheetView(id: Int): View = activity.bottomSheetLayout.findViewById(id)!!

    private fun tagViews(): List<TopicTagView> {
        // The picker holds rows, each a ViewGroup of TopicTagViews, and other children are
        // skipped. Before the picker exists this returns an empty list, so waitFor can keep
        // polling.
        val picker = activity.bottomSheetLayout.findViewById<ViewGroup>(R.id.topic_customize_picker) ?: return emptyList()
        return (0 until picker.childCount).map { picker.getChildAt(it) }.filterIsInstance<ViewGroup>()
            .flatMap { row -> (0 until row.childCount).map { row.getChildAt(it) } }.filterIsInstance<TopicTagView>()
    }

    private fun tags() = tagViews().map { it.text.toString() }

    /**
     * Throws NoSuchElementException if no tag has that title.
     */
    private fun tag(title: String) = tagViews().first { it.text.toString() == title }
}
