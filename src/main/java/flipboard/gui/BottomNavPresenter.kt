/*
 * Builds a vertical layout with a page container above two tabs, and switches that container
 * between the carousel view and a content guide fragment. Construction adds the carousel and shows
 * the page the view model targets. Tab taps, onNewIntent and back presses all go through
 * showGuide, which sets guideShown, shows or hides the fragment, and updates the carousel's
 * visibility and the tab weights. While the guide shows, feedItems and section report nothing from
 * the carousel.
 */
package flipboard.gui

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.BaseActivity
import flipboard.activities.ContentGuideFragment
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import toolbox.routing.DeepLinkRouter

/**
 * The home screen's pages behind a bottom bar: the home carousel and the content guide. Page
 * index 2 of the launch targets is the content guide; every other index is the carousel.
 */
class BottomNavPresenter(
    private val activity: BaseActivity,
    viewModel: HomeCarouselActivity.HomeCarouselViewModel,
    private val homeCarouselPresenter: HomeCarouselPresenter,
    pageExtras: Bundle?
) {
    /**
     * Falls back to "unknown" when the launching intent has no nav-from extra; onNewIntent may
     * replace it.
     */
    private var navFrom: String = activity.intent?.getStringExtra("flipboard_nav_from") ?: "unknown"
    private val pages = FrameLayout(activity).apply { id = R.id.fragment_container }
    /**
     * Picks up a guide fragment that the fragment manager already holds under GUIDE_TAG, so it is
     * reused instead of being added a second time.
     */
    private var contentGuide = activity.supportFragmentManager.findFragmentByTag(GUIDE_TAG) as ContentGuideFragment?
    private var guideShown = false
    private val homeTab = tab(R.string.bottom_nav_home) { showGuide(false, null) }
    private val guideTab = tab(R.string.bottom_nav_explore) { showGuide(true, null) }

    val rootView: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(pages, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(LinearLayout(activity).apply {
            addView(homeTab, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(guideTab, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        })
    }

    init {
        pages.addView(homeCarouselPresenter.view)
        showPage(viewModel.targetPageIndex, pageExtras)
    }

    private fun tab(title: Int, onClick: () -> Unit) = TextView(activity).apply {
        setText(title)
        gravity = Gravity.CENTER
        // Converts 14dp of tab padding to pixels, for example 28 at density 2.
        val pad = (14 * resources.displayMetrics.density).toInt()
        setPadding(0, pad, 0, pad)
        setOnClickListener { onClick() }
    }

    private fun showPage(index: Int, extras: Bundle?) {
        // Any index other than GUIDE_PAGE shows the carousel; the group id from the extras only
        // matters to the guide.
        showGuide(index == GUIDE_PAGE, extras?.getString("extra_content_guide_target_group_id"))
        // A section id in the extras is handed to the carousel even when the guide ends up shown.
        extras?.getString(DeepLinkRouter.EXTRA_SECTION_ID)?.let { homeCarouselPresenter.showSection(it) }
    }

    private fun showGuide(show: Boolean, groupId: String?) {
        guideShown = show
        // The guide's fragment reports itself visible, with the nav-from and group in its arguments.
        val transaction = activity.supportFragmentManager.beginTransaction()
        if (show) {
            // Creates the guide on its first show with an empty arguments bundle, so
            // requireArguments below has a bundle to fill.
            val guide = contentGuide ?: ContentGuideFragment().also { contentGuide = it; it.arguments = Bundle(); transaction.add(pages.id, it, GUIDE_TAG) }
            guide.requireArguments().apply { putString("flipboard_nav_from", navFrom); putString("extra_content_guide_target_group_id", groupId) }
            transaction.show(guide)
        } else {
            contentGuide?.let { transaction.hide(it) }
        }
        // Runs the transaction at once, so the fragment is shown or hidden before the carousel and
        // tabs change. Allowing state loss lets it run after the activity has saved its state.
        transaction.commitNowAllowingStateLoss()
        homeCarouselPresenter.view.visibility = if (show) View.GONE else View.VISIBLE
        // The selected tab is bold.
        homeTab.setTypeface(null, if (show) Typeface.NORMAL else Typeface.BOLD)
        guideTab.setTypeface(null, if (show) Typeface.BOLD else Typeface.NORMAL)
    }

    /** Back from the content guide returns to the carousel; otherwise the press is not handled. */
    fun onBackPressed(): Boolean {
        if (!guideShown) return false
        showGuide(false, null)
        return true
    }

    fun onNewIntent(pageIndex: Int, pageExtras: Bundle?, navFrom: String?) {
        // A null nav-from keeps the previous one.
        navFrom?.let { this.navFrom = it }
        showPage(pageIndex, pageExtras)
    }

    fun onDestroy() {
        homeCarouselPresenter.onDestroy()
    }

    /** Offers a one-time education prompt anchored on this screen; true when it was shown. */
    fun tryShowEdu(edu: (BaseActivity, View) -> Boolean): Boolean = edu(activity, rootView)

    fun feedItems(): List<FeedItem> = if (guideShown) emptyList() else homeCarouselPresenter.feedItems()

    fun navFrom(): String = navFrom

    fun section(): Section? = if (guideShown) null else homeCarouselPresenter.currentSection()

    companion object {
        private const val GUIDE_PAGE = 2
        private const val GUIDE_TAG = "content_guide"
    }
}
