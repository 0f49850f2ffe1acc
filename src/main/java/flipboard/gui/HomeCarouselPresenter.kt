/*
 * Drives a ViewPager2 of section feeds whose page 0 is always cover stories, followed by the
 * favorites and any section opened by id that is not a favorite. The favorites event stream and
 * each fetchFavorites call both feed setFavorites. setFavorites rebuilds the page list, then picks
 * the page to show: a pending target, else a restored page, else the section shown before.
 * PageAdapter binds a page and loads its feed while the feed is empty. Every subscription sits in
 * one CompositeDisposable, which onDestroy must dispose.
 */
package flipboard.gui

import android.app.Activity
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
import androidx.viewpager2.widget.ViewPager2
import flipboard.activities.BaseActivity
import flipboard.app.R
import flipboard.gui.board.FavoritesReorderSheet
import flipboard.gui.board.addBoardCarouselOverflowOptions
import flipboard.gui.board.addMagazineCarouselOverflowOptions
import flipboard.gui.board.HomeCarouselActivity
import flipboard.io.FavoritesManager
import flipboard.gui.section.SectionFeedAdapter
import flipboard.model.FeedItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * The home carousel: cover stories, then the user's favorite sections, one swipeable page each.
 * A page loads its section's feed the first time it is shown.
 */
class HomeCarouselPresenter(
    private val activity: BaseActivity,
    private val viewModel: HomeCarouselActivity.HomeCarouselViewModel,
    savedState: Bundle?
) {
    /**
     * The pages in order. Index 0 is cover stories from init onward, because setFavorites re-adds
     * it first and showSection only inserts at index 1.
     */
    private val sections = ArrayList<Section>()
    /**
     * Remote ids of sections whose feed request is in flight. load skips a section already listed
     * here, and doFinally removes it after success, error or dispose.
     */
    private val loading = HashSet<String>()
    private val disposables = CompositeDisposable()
    /**
     * Section id to show once favorites arrive. showSection clears it both here and in the view
     * model, so it is applied only once.
     */
    private var targetSectionId: String? = viewModel.targetSectionId
    /**
     * The last section showSection had to insert. setFavorites puts it back at index 1 as long as
     * it is still not among the favorites.
     */
    private var deepLinked: Section? = null
    /**
     * Page from saved state, applied by the first setFavorites and then reset to 0. A value of 0
     * also means there is nothing to restore.
     */
    private var restoredPage = savedState?.getInt(STATE_PAGE, 0) ?: 0
    private val pageAdapter = PageAdapter()
    val view = ViewPager2(activity).apply { adapter = pageAdapter }

    init {
        sections.add(FlipboardManager.instance.user.coverStories)
        // Favorites changes made elsewhere rebuild the pages on the main thread; states other than
        // Loaded are ignored.
        disposables.add(FavoritesManager.favoritesState.events()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { if (it is FavoritesManager.FavoritesState.Loaded) setFavorites(it.favoritesAndOptOuts.favorites) })
        loadFavorites()
    }

    private fun loadFavorites() {
        disposables.add(FavoritesManager.fetchFavorites()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            // Without an account the followed sections (the first-launch picks) are the favorites.
            .subscribe({ setFavorites(FlipboardManager.instance.user.let { user -> if (user.isLoggedIn()) it.favorites else user.sections }) }, {
                Log.w(TAG, "favorites not loaded", it)
                // On failure the pages stay as they are, but a pending target is still shown,
                // inserted after cover stories if it is missing.
                targetSectionId?.let(::showSection)
            }))
    }

    private fun setFavorites(favorites: List<Section>) {
        // Taken before the list is rebuilt so that the same section, not the same index, can be
        // shown again.
        val shown = currentSection()
        val cover = FlipboardManager.instance.user.coverStories
        sections.clear()
        sections.add(cover)
        // Copies the favorites after cover stories and skips any entry that is the cover-stories
        // section, so it never appears twice. For example, favorites [cover, A, B] give [cover, A,
        // B], and with a deep-linked D not among them the result is [cover, D, A, B].
        favorites.filterNotTo(sections) { it.isSameSection(cover) }
        // A deep-linked section that is no favorite keeps its page after cover stories.
        deepLinked?.let { linked -> if (sections.none { it.isSameSection(linked) }) sections.add(1, linked) }
        pageAdapter.notifyDataSetChanged()
        viewModel.setSyncEnabled(true)
        sections.forEach { viewModel.getSectionFlags()[it] = true }
        val target = targetSectionId
        when {
            target != null -> showSection(target)
            // A restored page beyond the new list is clamped: page 5 with 3 sections shows page 2.
            restoredPage > 0 -> view.setCurrentItem(restoredPage.coerceAtMost(sections.size - 1), false)
            // If the earlier section is gone, indexOfFirst gives -1 and the pager is left where it
            // is.
            shown != null -> sections.indexOfFirst { it.isSameSection(shown) }.takeIf { it >= 0 }?.let { view.setCurrentItem(it, false) }
        }
        restoredPage = 0
    }

    /** Turns to the section's page; a section that is not a favorite gets a page after cover stories. */
    fun showSection(sectionId: String) {
        targetSectionId = null
        viewModel.targetSectionId = null
        // Example: with pages [cover, A, B] and an id that is not found, the section is fetched
        // from the user and inserted to give [cover, X, A, B], and page 1 is shown.
        var index = sections.indexOfFirst { it.hasId(sectionId) }
        if (index < 0) {
            sections.add(1, FlipboardManager.instance.user.getSectionById(sectionId, null, null, null, null, false).also { deepLinked = it })
            pageAdapter.notifyItemInserted(1)
            index = 1
        }
        view.setCurrentItem(index, false)
    }

    /**
     * Null when the pager index has no section in the list.
     */
    fun currentSection(): Section? = sections.getOrNull(view.currentItem)

    fun feedItems(): List<FeedItem> = currentSection()?.items.orEmpty()

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A screen opened from here may have changed what the user follows.
        if (resultCode == Activity.RESULT_OK) loadFavorites()
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_PAGE, view.currentItem)
    }

    /** Back in front: reload the favorites and the shown page's feed. */
    fun onActivityRefresh() {
        loadFavorites()
        // Reloads the shown feed even when it already has items, unlike onBindViewHolder. load
        // still drops the call while a request for that section is running.
        currentSection()?.let { load(it, view.currentItem) }
    }

    fun onDestroy() {
        disposables.dispose()
    }

    private fun load(section: Section, position: Int) {
        // HashSet.add returns false when the id is already present, so one section has at most one
        // load at a time.
        if (!loading.add(section.remoteId)) return
        disposables.add(SectionUpdater.load(section, false)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { loading.remove(section.remoteId) }
            .subscribe({
                // Rebinds the page that asked, so its holder shows the new items; position is the
                // value passed when the load started.
                pageAdapter.notifyItemChanged(position)
                HomeCarouselActivity.stopFeedTrace { putAttribute("items", section.items.size.toString()) }
            }, { Log.w(TAG, "feed of ${section.remoteId} not loaded", it) }))
    }

    private inner class PageAdapter : RecyclerView.Adapter<PageHolder>() {
        override fun getItemCount() = sections.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PageHolder(LinearLayout(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        })

        override fun onBindViewHolder(holder: PageHolder, position: Int) {
            val section = sections[position]
            holder.bind(section)
            // Only a page with a null or empty feed starts a load, so swiping back to a loaded
            // page does not fetch again.
            if (section.items.isNullOrEmpty()) load(section, position)
        }
    }

    /** One page: the section title, then its feed items in their item views. */
    private inner class PageHolder(page: LinearLayout) : RecyclerView.ViewHolder(page) {
        private val title = TextView(activity).apply {
            setTypeface(null, Typeface.BOLD)
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad / 2)
        }
        /**
         * Each holder keeps its own feed adapter, and bind only swaps the section in it.
         */
        private val feed = SectionFeedAdapter(activity, "home_carousel", true)

        private val more = TextView(activity).apply {
            setText(R.string.more_options)
            setPadding(title.paddingLeft, title.paddingTop, title.paddingLeft, title.paddingBottom)
            // adapterPosition is read at click time, so a recycled holder opens the menu for the
            // section it shows now.
            setOnClickListener { showOverflow(it, sections[adapterPosition]) }
        }

        init {
            page.orientation = LinearLayout.VERTICAL
            page.addView(LinearLayout(activity).apply {
                // Zero width with weight 1 lets the title take whatever space the more-options
                // label leaves.
                addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(more)
            })
            // The feed list gets zero height and weight 1, so it fills the page below the header
            // row.
            page.addView(RecyclerView(activity).apply {
                layoutManager = LinearLayoutManager(activity)
                adapter = feed
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }

        fun bind(section: Section) {
            title.text = section.title
            feed.setSection(section)
        }
    }

    /** The page's overflow: edit or customize its section (not cover stories), edit home, and settings. */
    private fun showOverflow(anchor: View, section: Section) = OverflowMenu(activity, anchor).apply {
        val navMethod = UsageEvent.MethodEventData.overflow_menu
        // The magazine check comes first; cover stories get neither option set, and any other
        // section gets the board options.
        if (section.isMagazine()) {
            addMagazineCarouselOverflowOptions(activity, section, navMethod, "home_carousel") {}
        } else if (!section.isSameSection(FlipboardManager.instance.user.coverStories)) {
            addBoardCarouselOverflowOptions(activity, section, navMethod, "home_carousel") {}
        }
        addResourceItem(R.string.edit_home) { FavoritesReorderSheet(activity, navMethod).show() }
        addResourceItem(R.string.settings_title) { FLPreferenceActivity.start(activity) }
        show()
    }

    companion object {
        private const val TAG = "HomeCarouselPresenter"
        private const val STATE_PAGE = "home_carousel_page"
    }
}
