/*
 * Robolectric tests open SectionActivity the way a section link does: openLink builds a
 * FeedSectionLink, SectionLinkNavigator starts the activity, and the started intent builds it
 * visible. Headers and feeds fill in from server responses, so the tests poll with waitFor over
 * the shown texts from visibleTexts. findText and parentView find a text view anywhere in the tree
 * and its clickable ancestor, which the tests click to follow navigation.
 */
package flipboard.activities

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import org.robolectric.RuntimeEnvironment
import flipboard.app.R
import flipboard.app.TestServer
import flipboard.app.visibleTexts
import flipboard.app.waitFor
import flipboard.gui.FollowButton
import flipboard.gui.section.SectionLinkNavigator
import flipboard.gui.section.SectionMetricFormatter
import flipboard.gui.section.header.TopicHeaderView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.service.Section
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

/** The section screen, opened from a section link: topic header, follow, and the feed's items. */
@RunWith(RobolectricTestRunner::class)
class SectionScreenTest {
    /**
     * A new server for each test instance, with the app's server URL setting pointing at it.
     */
    private val server = TestServer.start()
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Marks first launch done before every test.
     */
    @Before
    fun firstLaunchDone() = FlipboardManager.instance.completeFirstLaunch()

    @After
    fun stop() = server.stop()

    /**
     * Follower counts are compared as SectionMetricFormatter renders them, 41 before the follow
     * and 42 after.
     */
    @Test
    fun aTopicFromALinkShowsItsHeaderAndFollowingRaisesItsCount() {
        val screen = openLink("topic/science", "Science")
        waitFor { texts(screen).contains(followers("41")) }
        assertTrue(texts(screen).contains("#Science"))
        // A second, detached header bound to the same section shows whether a follow made
        // elsewhere reaches it without rebinding.
        val other = TopicHeaderView(screen).apply { bind(Section("topic/science", "topic", "Science", "flipboard", null, false), null, "test", null, null, null) }
        val otherFollow = other.findViewById<FollowButton>(R.id.topic_header_follow_button)!!
        assertEquals(screen.getString(R.string.follow_button_follow), otherFollow.text)

        screen.findViewById<FollowButton>(R.id.topic_header_follow_button)!!.performClick()
        waitFor { texts(screen).contains(followers("42")) }
        // The detached header switches to Following without another bind.
        assertEquals(screen.getString(R.string.follow_button_following), otherFollow.text)
        assertTrue(FlipboardManager.instance.user.isFollowing(screen.getSection()!!))
    }

    @Test
    fun aSectionLinkItemShowsItsNameAndAuthorAndOpensThatSection() {
        val screen = openLink("topic/science", "Science")
        val author = screen.getString(R.string.section_link_author_format, "Ivy Grant")
        waitFor { texts(screen).contains(author) }
        assertTrue(texts(screen).contains("Space"))
        // The card's white name, follow button and action icon need its dark background.
        val card = generateSequence(findText(screen.window.decorView, author)) { it.parent as? View }.filterIsInstance<SectionLinkItemView>().first()
        // The cast assumes the card's background is a plain ColorDrawable.
        val background = (card.background as ColorDrawable).color
        for (color in listOf((findText(card, "Space") as TextView).currentTextColor, card.findViewById<FollowButton>(R.id.follow_button)!!.currentTextColor,
                (card.getActionView(0) as ImageView).imageTintList!!.defaultColor)) {
            // Each foreground color needs a contrast ratio above 4.5 against the card color.
            assertTrue(ColorUtils.calculateContrast(color, background) > 4.5)
        }
        // Clicks the nearest clickable non-TextView ancestor of the author line, the card, which
        // opens topic/space.
        findText(screen.window.decorView, author)!!.parentView().performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals("topic/space", next.getStringExtra(SectionActivity.EXTRA_SECTION_ID))
    }

    @Test
    fun aTopicWithACustomizationOffersPersonalizeInsteadOfFollow() {
        val screen = openLink("topic/technology", "Technology")
        waitFor { screen.getSection()!!.isPersonalizable() }
        // The header updates after the section turns personalizable, so pending main-thread work
        // runs first.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.topic_header_personalize_button)!!.visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.topic_header_follow_button)!!.visibility)
    }

    @Test
    fun aFollowTheServerRefusesLeavesTheSectionUnfollowed() {
        val screen = openLink("topic/unknown", "Unknown")
        val follow = screen.findViewById<FollowButton>(R.id.topic_header_follow_button)!!
        follow.performClick()
        // The button is disabled while the follow request is pending; it comes back enabled after
        // the refusal.
        waitFor { follow.isEnabled }
        assertEquals(screen.getString(R.string.follow_button_follow), follow.text)
        assertFalse(FlipboardManager.instance.user.isFollowing(screen.getSection()!!))
    }

    @Test
    fun aMagazineOpensItsContributorsAndTheUsersProfileItsMagazinesAndFindFriends() {
        // User 1001's own profile is opened below, which is the one that offers Find friends.
        FlipboardManager.instance.setLoggedInUser(User("1001"))
        val magazine = openLink("magazine/weekend-reads", "Weekend Reads", "magazine")
        findText(magazine.window.decorView, app.getString(R.string.section_contributors))!!.performClick()
        val contributors = shadowOf(magazine).nextStartedActivity
        // A missing extra yields -1 and fails the comparison.
        assertEquals(GenericFragmentActivity.FRAGMENT_CONTRIBUTORS, contributors.getIntExtra("extra_fragment_type", -1))
        assertEquals("magazine/weekend-reads", contributors.getStringExtra("extra_target_id"))

        val profile = openLink("flipboard/user/1001", "Reader", "profile")
        assertTrue(texts(profile).contains(app.getString(R.string.section_magazines)))
        findText(profile.window.decorView, app.getString(R.string.section_find_friends))!!.performClick()
        val friends = shadowOf(profile).nextStartedActivity
        assertEquals(GenericFragmentActivity.FRAGMENT_FIND_FRIENDS, friends.getIntExtra("extra_fragment_type", -1))
        assertEquals("1001", friends.getStringExtra("extra_target_id"))
        // Another user's profile offers its magazines only.
        assertFalse(texts(openLink("flipboard/user/1002", "Writer", "profile")).contains(app.getString(R.string.section_find_friends)))
    }

    /**
     * Opens through the navigator's own path so the test checks the intent it builds; the type
     * defaults to "topic".
     */
    private fun openLink(id: String, title: String, type: String = "topic"): SectionActivity {
        SectionLinkNavigator.forSectionLink(FeedSectionLink().apply { remoteid = id; feedType = type; this.title = title }).open(app, "test")
        // The navigator starts from the application context, so the start is on the application's
        // shadow.
        val intent: Intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(SectionActivity::class.java, intent).setup().visible().get()
    }

    /**
     * Formats the same way the header does, so the tests don't depend on how counts are shortened.
     */
    private fun followers(count: String) = SectionMetricFormatter.format(app, count)

    /**
     * The first view from this one upward that has a click listener and isn't a TextView; throws
     * if none is found.
     */
    private fun View.parentView(): View = generateSequence(this) { it.parent as? View }.first { it.hasOnClickListeners() && it !is TextView }

    /**
     * Depth-first, returning the first TextView whose whole text matches; hidden views are
     * searched too, unlike visibleTexts.
     */
    private fun findText(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    /**
     * Only views that are shown count, so hidden buttons are absent from the list.
     */
    private fun texts(screen: SectionActivity): List<String> = visibleTexts(screen.window.decorView)


}
