/*
 * Builds a section screen from the link data in its extras, taking the section from the user's
 * sections for that link. Above the feed list it shows a topic header, or for other sections a
 * title row with action links. The screen is fed by three asynchronous sources: the feed load, a
 * reload on every follow change of this same section, and, for topics, related-topic links from
 * the content guide. Each result rebinds the header, so the header reflects the latest feed and
 * links. All subscriptions share one CompositeDisposable that is disposed with the activity.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.gui.section.SectionFeedAdapter
import flipboard.gui.section.header.TopicHeaderView
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.service.ServiceEventBus
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * One section's screen: for a topic the topic header (with its related topics as links), else
 * the title; then the section's feed items. Following or unfollowing it reloads the feed, so the
 * header's follower count follows the server's.
 */
class SectionActivity : BaseActivity() {
    private lateinit var section: Section
    private lateinit var navFrom: String
    private val feed by lazy { SectionFeedAdapter(this, "section", false) }
    /**
     * Set only for topic sections; for other sections it stays null and bindHeader does nothing.
     */
    private var header: TopicHeaderView? = null
    /**
     * Null until the content guide answers, and also when the guide lists no sections.
     */
    private var links: List<ValidSectionLink>? = null
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val link = intent.getStringExtra(EXTRA_SECTION_ID)?.let { id ->
            FeedSectionLink().apply {
                remoteid = id
                feedType = intent.getStringExtra(EXTRA_FEED_TYPE)
                title = intent.getStringExtra(EXTRA_TITLE)
                service = intent.getStringExtra(EXTRA_SERVICE)
            }
        }
        // With no section id the activity closes at once, leaving section unset; getFeedItems and
        // getSection check for that.
        if (link == null) {
            finish()
            return
        }
        section = FlipboardManager.instance.user.getSectionForLink(link)
        navFrom = getNavSource()
        // A non-topic section gets a horizontal row in which the title takes all the width the
        // action links leave over (width 0, weight 1), followed by one tappable label per action.
        val top: View = if (section.isTopic()) TopicHeaderView(this).also { header = it } else LinearLayout(this).apply {
            val pad = (16 * resources.displayMetrics.density).toInt()
            addView(TextView(this@SectionActivity).apply {
                text = section.title
                setTypeface(null, Typeface.BOLD)
                setPadding(pad, pad, pad, pad)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            actions().forEach { (label, intent) ->
                addView(TextView(this@SectionActivity).apply {
                    setText(label)
                    setPadding(pad, pad, pad, pad)
                    setOnClickListener { startActivity(intent) }
                })
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(top)
            addView(RecyclerView(this@SectionActivity).apply {
                layoutManager = LinearLayoutManager(this@SectionActivity)
                adapter = feed
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        bindHeader()
        // Follow changes for other sections are filtered out; a matching one reloads the feed, and
        // that load also rebinds the header.
        disposables.add(ServiceEventBus.eventBus.events()
            .filter { it is FollowingChanged && Section.isSameRemoteId(it.section.remoteId, section.remoteId) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { load() })
        load()
        if (section.isTopic()) loadLinks()
    }

    /** A magazine's contributors; a profile's magazines, and on the user's own profile, find friends. */
    private fun actions(): List<Pair<Int, Intent>> {
        val id = section.remoteId
        val uid = FlipboardManager.instance.user.uid
        val profile = id.startsWith(PROFILE_PREFIX)
        // Each action opens GenericFragmentActivity, titled with the section title, for the given
        // target id.
        fun screen(type: Int, target: String) = GenericFragmentActivity.buildIntent(this, section.title, type, navFrom, target)
        // The order is contributors, magazines, find friends. With remote id "flipboard/user/42"
        // and uid "42" this yields magazines and find friends, while another user's profile yields
        // magazines only.
        return listOfNotNull(
            if (section.isMagazine()) R.string.section_contributors to screen(GenericFragmentActivity.FRAGMENT_CONTRIBUTORS, id) else null,
            if (profile) R.string.section_magazines to screen(GenericFragmentActivity.FRAGMENT_SECTION_MAGAZINES, id) else null,
            if (profile && id == PROFILE_PREFIX + uid) R.string.section_find_friends to screen(GenericFragmentActivity.FRAGMENT_FIND_FRIENDS, uid) else null)
    }

    private fun bindHeader() {
        // The link-click callback is passed only once links exist; until then the header gets null
        // for both.
        header?.bind(section, null, navFrom, links, null, links?.let { { link: ValidSectionLink -> open(this, link.remoteId, link.feedType, link.title, null, navFrom) } })
    }

    private fun load() {
        disposables.add(SectionUpdater.load(section, false)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The adapter is fed first and the header is rebound afterwards, so both show data
                // from the same load.
                feed.setSection(it)
                bindHeader()
            }, { Log.w(TAG, "feed of ${section.remoteId} not loaded", it) }))
    }

    /** A topic's links are its related topics from its content guide. */
    private fun loadLinks() {
        // Asks for the topic's content guide by remote id; each guide section becomes a link with
        // its id, title, feed type and image.
        disposables.add(FlipboardManager.instance.flapClient.network.getContentGuide(section.remoteId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ guide ->
                links = guide.sections?.map { ValidSectionLink().apply { remoteId = it.remoteid; title = it.title; feedType = it.feedType; image = it.image } }
                bindHeader()
            }, { Log.w(TAG, "links of ${section.remoteId} not loaded", it) }))
    }

    /**
     * section is unset when onCreate finished early, and an empty list is returned in that case.
     */
    override fun getFeedItems(): List<FeedItem> = if (this::section.isInitialized) section.items else emptyList()

    override fun getSection(): Section? = if (this::section.isInitialized) section else null

    override fun onDestroy() {
        // Disposes pending loads and the event-bus subscription, so none of them calls back into
        // the destroyed activity.
        disposables.dispose()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "SectionActivity"
        const val EXTRA_SECTION_ID = "extra_section_id"
        private const val EXTRA_FEED_TYPE = "extra_feed_type"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_SERVICE = "extra_service"
        /**
         * Profile remote ids start with this prefix; the user's own profile is the prefix followed
         * by the user's uid.
         */
        private const val PROFILE_PREFIX = "flipboard/user/"

        @JvmStatic
        fun open(context: Context, remoteId: String, feedType: String?, title: String?, service: String?, navFrom: String) {
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so
            // the flag is added only in that case.
            context.startActivity(Intent(context, SectionActivity::class.java)
                .putExtra(EXTRA_SECTION_ID, remoteId)
                .putExtra(EXTRA_FEED_TYPE, feedType)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_SERVICE, service)
                .putExtra("flipboard_nav_from", navFrom)
                .apply { if (context !is android.app.Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        }
    }
}
