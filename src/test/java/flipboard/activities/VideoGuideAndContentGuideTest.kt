/*
 * Robolectric tests, run on a tall screen so every list row lays out, reach each screen through
 * the app's own entry point. They open the video player through ItemNavigator, the guide from
 * home's first-launch intent, and the content guide through GenericFragmentActivity's intent. In
 * each case the intent popped from the starting activity's shadow builds the screen. Before each
 * test a server is started and first launch is marked done, and find locates the first view of a
 * type by depth-first search.
 */
package flipboard.activities

import android.app.Activity
import com.google.gson.Gson
import flipboard.app.waitFor
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager.widget.ViewPager
import flipboard.app.R
import flipboard.app.TestServer
import flipboard.gui.GuideView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.util.ItemNavigator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubserver.ContentServer

/** The video screen's side list, the guide's pages and the content guide, each as the app opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp") // tall enough for every row
class VideoGuideAndContentGuideTest {
    /**
     * Assigned in start() before each test and read by stop().
     */
    private lateinit var server: ContentServer

    @Before
    fun start() {
        server = TestServer.start()
        FlipboardManager.instance.completeFirstLaunch()
    }

    @After
    fun stop() = server.stop()

    @Test
    fun videoListRowShowsDurationHidesMissingAvatarAndPlaysOnTap() {
        // A bare Activity serves only as the starting context, so the player's intent lands on its
        // shadow.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val item = """{"id":"vid-2","type":"video","section":{"remoteid":"video/featured","title":"Featured Videos"}}"""
        ItemNavigator.openItem(host, Gson().fromJson(item, FeedItem::class.java), "test")
        val activity = Robolectric.buildActivity(VideoPlayerActivity::class.java, shadowOf(host).nextStartedActivity).setup().visible().get()
        // The player fills current only after loading, so the test waits for it.
        waitFor { activity.current != null }
        assertEquals("vid-2", activity.current!!.id)
        val list = find(activity.window.decorView, RecyclerView::class.java)!!
        list.scrollToPosition(3)
        // Rows that are off screen have no view holder, so the list scrolls to row 3 and waits
        // until it is bound.
        waitFor { list.findViewHolderForAdapterPosition(3) != null }
        // Rows: the playing video, the "more videos" title, the section subtitle, then the other videos.
        assertEquals(4, list.adapter!!.itemCount)
        assertEquals("Featured Videos", (list.findViewHolderForAdapterPosition(2)!!.itemView as TextView).text.toString())
        val row = list.findViewHolderForAdapterPosition(3) as VideoViewHolder
        assertEquals("02:05", row.itemView.findViewById<TextView>(R.id.video_player_item_playback_duration)!!.text.toString())
        // The publisher has no avatar, so its view is gone while the name is still shown.
        assertEquals(View.GONE, row.itemView.findViewById<View>(R.id.video_player_item_video_publisher_avatar)!!.visibility)
        assertEquals("Walt Writer", row.itemView.findViewById<TextView>(R.id.video_player_item_video_publisher_name)!!.text.toString())

        row.itemView.performClick()
        // The tap switches playback within the same activity rather than starting another one.
        assertEquals("vid-1", activity.current!!.id)
    }

    @Test
    fun homeAfterFirstLaunchOpensTheGuideWithOnePagePerGuidePage() {
        val app = RuntimeEnvironment.getApplication()
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, HomeCarouselActivity.createIntent(app, "firstlaunch")).setup().visible().get()
        // Runs the posted work that starts the guide.
        ShadowLooper.idleMainLooper()
        val guide = shadowOf(home).nextStartedActivity
        assertEquals(GuideActivity::class.java.name, guide.component!!.className)
        val activity = Robolectric.buildActivity(GuideActivity::class.java, guide).setup().visible().get()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)!!
        // The pager has one page per GuidePage constant.
        assertEquals(GuidePage.values().size, pager.adapter!!.count)
        // Only pages the pager has already created are its children, so these are the first pages,
        // not all of them.
        val first = (0 until pager.childCount).map { pager.getChildAt(it) as GuideView }
            .map { it.headerTextView.text.toString() }
        assertTrue(first.contains(activity.getString(GuidePage.FOLLOW.headerTextResId)))
    }

    @Test
    fun contentGuideListsTheServersGroupsAndOpensASection() {
        val context = RuntimeEnvironment.getApplication()
        val intent = GenericFragmentActivity.buildIntent(context, "Explore", GenericFragmentActivity.FRAGMENT_CONTENT_GUIDE, "test")
        val activity = Robolectric.buildActivity(GenericFragmentActivity::class.java, intent).setup().visible().get()
        val list = find(activity.window.decorView, RecyclerView::class.java)!!
        // Waits both for data in the adapter and for laid-out children, since rows are read from
        // the children.
        waitFor { (list.adapter?.itemCount ?: 0) > 0 && list.childCount > 0 }
        // One edition with its eight sections, as contentGuide.json on the server lists them.
        assertEquals(9, list.adapter!!.itemCount)
        // Children are read in layout order, from text1 of each row.
        val titles = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(android.R.id.text1)!!.text.toString() }
        assertEquals(listOf("English (US)", "Cover Stories", "Technology"), titles.take(3))

        // Child 2 is the Technology row, and tapping it opens the section screen.
        list.getChildAt(2).performClick()
        assertEquals(SectionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        // The view itself is checked first, so a matching ViewGroup wins over its children.
        type.isInstance(view) -> type.cast(view)
        // The sequence stops the search at the first match.
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), type) }.firstOrNull()
        else -> null
    }
}
