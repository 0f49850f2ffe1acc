/*
 * Draws the header of a topic section: a back button, the topic tag, a follower count, either a
 * follow or a personalize button, an overflow menu and an optional subsections bar. Construction
 * inflates the layout and subscribes to the service event bus. Only FollowingChanged events pass,
 * cast to their type and delivered on the main thread to SectionUpdateConsumer. That consumer
 * calls onSectionChanged, which reruns updateFollowState. bind() fills every view and sets
 * section, which the consumer compares against, so events are acted on only after a bind.
 */
package flipboard.gui.section.header

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.app.R
import core.util.observeOnMain
import core.util.rx.ObserverAdapter
import flipboard.core.ViewUtil
import flipboard.gui.FollowButton
import flipboard.gui.board.FollowTopicDialog
import flipboard.gui.board.TopicCustomizeSheet
import flipboard.gui.section.SectionLinksDialog
import flipboard.gui.section.SectionMetricFormatter
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.ServiceEventBus
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.space.subsections.TopicSpaceSubsectionsBarState
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.StringUtil
import flipboard.util.bindTo
import flipboard.util.getActivity
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate

class TopicHeaderView(context: Context) : ConstraintLayout(context) {

    private val tagView: TextView
    private val followerCountView: TextView
    private val followButton: FollowButton
    private val personalizeButton: View
    private val overflowButton: View
    private val subsectionsBar: TopicSpaceSubsectionsBar
    /**
     * Set only by bind(), to the parent section when one is given; SectionUpdateConsumer matches
     * incoming events against its remote id.
     */
    internal var section: Section? = null
        private set

    init {
        LayoutInflater.from(context).inflate(R.layout.topic_header, this)
        findViewById<View>(R.id.topic_header_back_button).setOnClickListener(BackButtonListener(this))
        tagView = findViewById(R.id.topic_header_tag)
        followerCountView = findViewById(R.id.topic_header_follower_count)
        followButton = findViewById(R.id.topic_header_follow_button)
        personalizeButton = findViewById(R.id.topic_header_personalize_button)
        overflowButton = findViewById(R.id.topic_header_overflow_button)
        subsectionsBar = findViewById(R.id.topic_header_subsections_bar)

        // The filter has to run before the cast, or any other event type would throw in
        // FollowingChangedCaster; observeOnMain keeps the view updates on the main thread.
        ServiceEventBus.eventBus.events()
                .filter(FollowingChangedFilter)
                .map<FollowingChanged>(FollowingChangedCaster)
                .bindTo(this)
                .observeOnMain()
                .doOnNext(SectionUpdateConsumer(this))
                .subscribe(ObserverAdapter())
    }

    internal fun onSectionChanged(section: Section) {
        updateFollowState(section)
    }

    // Shows either the personalize button or the follow button, depending on the user and the section.
    private fun updateFollowState(section: Section) {
        // Both buttons are hidden unless the section is followable and following is enabled; then
        // exactly one shows. Example: followable and personalizable, but personalization disabled
        // for the user, gives the follow button.
        val user = FlipboardManager.instance.user
        val isFollowable = section.isFollowable(user)
        val showControls = isFollowable && !user.isFollowingDisabled()
        personalizeButton.visibility = if (showControls && section.isPersonalizable() && !user.isPersonalizationDisabled()) View.VISIBLE else View.GONE

        followButton.visibility = if (showControls && (!section.isPersonalizable() || user.isPersonalizationDisabled())) View.VISIBLE else View.GONE
        if (followButton.visibility == View.VISIBLE) {
            // Uses the user's own copy of the section, matched by remote id, and falls back to the
            // passed section when the user has none.
            val persistentSection = user.findSectionById(section.remoteId) ?: section
            followButton.setSection(persistentSection)
            followButton.setFeedId(persistentSection.remoteId)
        }
    }

    fun bind(section: Section, parentSection: Section?,
             navFrom: String,
             links: List<ValidSectionLink>?,
             subsectionsBarState: TopicSpaceSubsectionsBarState?,
             onLinkClick: ((ValidSectionLink) -> Unit)?) {
        // A subsection shown inside a topic displays the parent topic's tag, followers and follow
        // state.
        val sectionForHeader = parentSection ?: section
        this.section = sectionForHeader
        tagView.text = sectionForHeader.topicName?.let { StringUtil.formatAsTag(it) }
        // A metric with no value becomes an empty string rather than null before it reaches the
        // text view.
        sectionForHeader.getMetric("follower")
                .map { metricValue -> metricValue.value?.let { SectionMetricFormatter.format(context, it) }.orEmpty() }
                .observeOnMain()
                .subscribe { text -> ViewUtil.setTextOrHide(followerCountView, text) }
        followButton.setFrom(navFrom)
        // The sheet's callback decides whether the follow-topic dialog opens after personalizing.
        personalizeButton.setOnClickListener {
            TopicCustomizeSheet.show(getActivity(),
                    sectionForHeader, UsageEvent.MethodEventData.personalize, "layout_nav_bar") { shouldShowTopicDialog: Boolean ->
                if (shouldShowTopicDialog) {
                    FollowTopicDialog.show(getActivity(), sectionForHeader, "layout_nav_bar")
                }
            }
        }
        updateFollowState(sectionForHeader)
        // The dialog gets the original section and parent separately, not the combined
        // sectionForHeader.
        overflowButton.setOnClickListener { SectionLinksDialog(getActivity(), section, parentSection, links, onLinkClick).show() }
        // The bar shows only when both links and a click handler are given; the current selection
        // is keyed by the child section's remote id.
        if (links != null && onLinkClick != null) {
            subsectionsBar.visibility = View.VISIBLE
            subsectionsBar.setSubsections(links, section.remoteId, subsectionsBarState, onLinkClick)
        } else {
            subsectionsBar.visibility = View.GONE
        }
    }

    /**
     * Stateless singletons, so one instance serves every header's subscription.
     */
    private object FollowingChangedFilter : Predicate<Any> {
        override fun test(event: Any): Boolean {
            return event is FollowingChanged
        }
    }

    private object FollowingChangedCaster : Function<Any, FollowingChanged> {
        override fun apply(event: Any): FollowingChanged {
            return event as FollowingChanged
        }
    }
}
