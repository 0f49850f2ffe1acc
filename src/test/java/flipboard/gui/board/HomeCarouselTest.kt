/*
 * Robolectric tests drive HomeCarouselActivity against a TestServer, each starting from a
 * completed first launch with user 1001 signed in. A test opens the activity through open with an
 * optional target, then polls with waitFor, because pages and feeds arrive after setup returns.
 * pageIds reads the carousel's order by stepping the ViewPager2 through every adapter position and
 * asking the activity for its current section, then returns to the page that was shown.
 * pickHeroAction reaches the cover hero's popup menu through Robolectric's shadows.
 */
package flipboard.gui.board

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import flipboard.activities.CommentsActivity
import flipboard.activities.ContentGuideFragment
import flipboard.app.R
import flipboard.app.TestServer
import flipboard.app.visibleTexts
import flipboard.app.waitFor
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.service.User
import okhttp3.OkHttpClient
import okhttp3.Request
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Home: cover stories and the user's favorites as carousel pages, each with its section's feed. */
@RunWith(RobolectricTestRunner::class)
class HomeCarouselTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, which stop
     * shuts down afterwards.
     */
    private val server = TestServer.start()

    @Before
    fun signIn() {
        FlipboardManager.instance.completeFirstLaunch()
        FlipboardManager.instance.setLoggedInUser(User("1001"))
    }

    @After
    fun stop() = server.stop()

    @Test
    fun homeShowsCoverStoriesThenTheFavoritesAndTheFirstPageFeed() {
        val home = open(null)
        // Waits for the cover stories page plus the three favorites, since the favorites load
        // after the activity is set up.
        waitFor { pageIds(home).size == 4 }
        assertEquals(listOf("auth/flipboard/coverstories", "topic/technology", "topic/science", "topic/travel"), pageIds(home))
        // pageIds leaves the carousel where it found it, so this explicitly moves to the cover
        // stories page, without animation so the switch is immediate.
        home.pager().setCurrentItem(0, false)
        waitFor { visibleTexts(home.window.decorView).contains("City opens its first solar-powered library") }
        // The page's leading storyboard is its hero.
        assertTrue(visibleTexts(home.window.decorView).contains("The week in pictures"))

        val target = open(HomeCarouselActivity.HomeCarouselTarget.SectionTarget("topic/science"))
        waitFor { target.getSection()?.remoteId == "topic/science" }

        // With a sheet showing, back only closes the sheet and the activity stays open.
        target.bottomSheetLayout.showWithSheetView(TextView(target), null)
        target.onBackPressed()
        assertFalse(target.bottomSheetLayout.isSheetShowing())
        assertFalse(target.isFinishing)
    }

    @Test
    fun theCoverHeroOpensItsCommentsFromItsActions() {
        val home = open(null)
        pickHeroAction(home, R.string.item_action_comment)
        // The comment action starts an activity, and building CommentsActivity from that intent
        // shows that it loads the hero's comments.
        val comments = Robolectric.buildActivity(CommentsActivity::class.java, shadowOf(home).nextStartedActivity).setup().visible().get()
        waitFor { visibleTexts(comments.window.decorView).contains("The harbour photo is my favourite.") }
    }

    @Test
    fun theCoverHeroFlipsIntoAMagazineSavesAndShares() {
        val home = open(null)
        pickHeroAction(home, R.string.item_action_flip)
        var list: ListView? = null
        // The flip dialog lists the user's magazines; also keeps the list once it has two rows so
        // the click below can use it.
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.also { list = it }?.childCount == 2 }
        list!!.performItemClick(list!!.getChildAt(1), 1, 1) // "Design Notes"
        waitFor { ShadowToast.getTextOfLatestToast() == home.getString(R.string.item_action_flipped) }
        // The flip is checked on the server side: the magazine's feed, fetched directly over HTTP,
        // must now hold the hero.
        val feed = OkHttpClient().newCall(Request.Builder().url(server.baseUrl + "v1/users/updateFeed/1001?sections=magazine/design-notes").build()).execute()
        assertTrue(feed.use { it.body!!.string() }.contains("\"title\":\"The week in pictures\""))

        pickHeroAction(home, R.string.item_action_save)
        waitFor { ShadowToast.getTextOfLatestToast() == home.getString(R.string.item_action_saved) }
        // Saving is checked through the network client: the first entry returned for cs-0 must now
        // have one like.
        assertEquals(1, FlipboardManager.instance.flapClient.network.getComments("cs-0").blockingFirst().items[0].likeCount)

        pickHeroAction(home, R.string.item_action_share)
        // The started intent wraps the share intent in EXTRA_INTENT, as a chooser does; its text
        // is the title, a space, then the URL.
        val share = shadowOf(home).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("The week in pictures https://news.example.com/week-in-pictures", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aTargetThatIsNoFavoriteGetsAPageEvenWhenFavoritesFailToLoad() {
        // The server is down before the activity opens, so the favorites cannot load; the test
        // expects only the cover stories page and the target's page.
        server.stop()
        val home = open(HomeCarouselActivity.HomeCarouselTarget.SectionTarget("topic/space"))
        waitFor { home.getSection()?.remoteId == "topic/space" }
        assertEquals(listOf("auth/flipboard/coverstories", "topic/space"), pageIds(home))
    }

    @Test
    fun aTargetThatIsNoFavoriteKeepsItsPageWhenTheFavoritesArrive() {
        val home = open(HomeCarouselActivity.HomeCarouselTarget.SectionTarget("topic/space"))
        waitFor { home.getSection()?.remoteId == "topic/space" && home.getSection()!!.items.isNotEmpty() }
        // The target keeps position 1, and the favorites are placed after it rather than before
        // it.
        assertEquals(listOf("auth/flipboard/coverstories", "topic/space", "topic/technology", "topic/science", "topic/travel"), pageIds(home))
    }

    @Test
    fun moreOptionsOpensSettings() {
        val home = open(null)
        pickHomeOverflowItem(home, home.getString(R.string.settings_title))
        assertEquals(FLPreferenceActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun backFromTheContentGuideReturnsToTheCarousel() {
        val home = open(HomeCarouselActivity.HomeCarouselTarget.ContentGuideTarget())
        assertEquals(View.GONE, home.pager().visibility)
        // The Explore tab is the content guide's fragment; reported visible, it loads the guide.
        val guide = home.supportFragmentManager.fragments.filterIsInstance<ContentGuideFragment>().single()
        waitFor { (((guide.requireView() as ViewGroup).getChildAt(0) as RecyclerView).adapter?.itemCount ?: 0) > 0 }
        // The first back hides the guide and shows the carousel again; only the second back
        // finishes the activity.
        home.onBackPressed()
        assertEquals(View.VISIBLE, home.pager().visibility)
        assertTrue(guide.isHidden)
        assertFalse(home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    /**
     * setup runs the activity through create, start and resume, and visible attaches its window so
     * views report isShown; a null target opens plain home.
     */
    private fun open(target: HomeCarouselActivity.HomeCarouselTarget?): HomeCarouselActivity =
        Robolectric.buildActivity(HomeCarouselActivity::class.java,
            HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "startup", target)).setup().visible().get()

    /** Opens the actions menu of the cover stories page's hero and picks [action]. */
    private fun pickHeroAction(home: HomeCarouselActivity, action: Int) {
        // The hero's overflow appears only once the cover stories feed has bound. first below
        // throws if no menu item has the wanted title, and the item's listener is called directly
        // rather than through the menu.
        waitFor { home.findViewById<View>(R.id.iv_hero_overflow)?.isShown == true }
        home.findViewById<View>(R.id.iv_hero_overflow)!!.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title.toString() == home.getString(action) }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    }

    private fun HomeCarouselActivity.pager(): ViewPager2 = find(window.decorView)!!

    /**
     * Searches depth-first in child order; the first ViewPager2 found, the root included, is
     * returned.
     */
    private fun find(view: View): ViewPager2? = view as? ViewPager2
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /**
     * Relies on getSection following the current item at once: with four pages it visits positions
     * 0 to 3, records each section's remoteId, then restores the item that was shown.
     */
    private fun pageIds(home: HomeCarouselActivity): List<String> {
        val pager = home.pager()
        val shown = pager.currentItem
        return (0 until pager.adapter!!.itemCount).map { pager.setCurrentItem(it, false); home.getSection()!!.remoteId }
            .also { pager.setCurrentItem(shown, false) }
    }


}
