package flipboard.gui.board

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import flipboard.activities.ContentGuideFragment
import flipboard.app.R
import flipboard.app.TestServer
import flipboard.app.visibleTexts
import flipboard.app.waitFor
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.service.User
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
import java.time.Duration

/** Home: cover stories and the user's favorites as carousel pages, each with its section's feed. */
@RunWith(RobolectricTestRunner::class)
class HomeCarouselTest {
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
        waitFor { pageIds(home).size == 4 }
        assertEquals(listOf("auth/flipboard/coverstories", "topic/technology", "topic/science", "topic/travel"), pageIds(home))
        home.pager().setCurrentItem(0, false)
        waitFor { visibleTexts(home.window.decorView).contains("City opens its first solar-powered library") }
        // The page's leading storyboard is its hero.
        assertTrue(visibleTexts(home.window.decorView).contains("The week in pictures"))

        val target = open(HomeCarouselActivity.HomeCarouselTarget.SectionTarget("topic/science"))
        waitFor { target.getSection()?.remoteId == "topic/science" }

        target.bottomSheetLayout.showWithSheetView(TextView(target), null)
        target.onBackPressed()
        assertFalse(target.bottomSheetLayout.A())
        assertFalse(target.isFinishing)
    }

    @Test
    fun aTargetThatIsNoFavoriteGetsAPageEvenWhenFavoritesFailToLoad() {
        server.stop()
        val home = open(HomeCarouselActivity.HomeCarouselTarget.SectionTarget("topic/space"))
        waitFor { home.getSection()?.remoteId == "topic/space" }
        assertEquals(listOf("auth/flipboard/coverstories", "topic/space"), pageIds(home))
    }

    @Test
    fun aTargetThatIsNoFavoriteKeepsItsPageWhenTheFavoritesArrive() {
        val home = open(HomeCarouselActivity.HomeCarouselTarget.SectionTarget("topic/space"))
        waitFor { home.getSection()?.remoteId == "topic/space" && home.getSection()!!.items.isNotEmpty() }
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
        home.onBackPressed()
        assertEquals(View.VISIBLE, home.pager().visibility)
        assertTrue(guide.isHidden)
        assertFalse(home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    private fun open(target: HomeCarouselActivity.HomeCarouselTarget?): HomeCarouselActivity =
        Robolectric.buildActivity(HomeCarouselActivity::class.java,
            HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "startup", target)).setup().visible().get()

    private fun HomeCarouselActivity.pager(): ViewPager2 = find(window.decorView)!!

    private fun find(view: View): ViewPager2? = view as? ViewPager2
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    private fun pageIds(home: HomeCarouselActivity): List<String> {
        val pager = home.pager()
        val shown = pager.currentItem
        return (0 until pager.adapter!!.itemCount).map { pager.setCurrentItem(it, false); home.getSection()!!.remoteId }
            .also { pager.setCurrentItem(shown, false) }
    }


}
