/*
 * Builds and runs the home carousel screen. The static createIntent turns a HomeCarouselTarget
 * into extras: the nav source, a target id, an optional section id, a page index and a page-extras
 * bundle. onCreate reads these back into a view model whose initializer runs once, then builds a
 * HomeCarouselPresenter and a BottomNavPresenter that supplies the root view and back handling. A
 * companion-level performance trace starts in onCreate and stays open until some caller runs
 * stopFeedTrace. onCreate may redirect and finish before the bottom nav presenter exists, so
 * onNewIntent and onDestroy check that it is initialized before using it.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import flipboard.activities.BaseActivity
import flipboard.activities.GuideActivity
import flipboard.activities.FlipboardViewModel
import flipboard.app.GdprConsentManager
import flipboard.gui.BottomNavPresenter
import flipboard.gui.HomeCarouselPresenter
import flipboard.gui.sections.filter.FilterMode
import flipboard.gui.sections.filter.SourceType
import flipboard.gui.sections.filter.ViewState
import flipboard.gui.section.SectionRenderState
import flipboard.history.ViewHistoryDependencies
import flipboard.model.FeedItem
import flipboard.service.AdsDialogs
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ActivityResultUtil
import flipboard.util.BriefingLauncher
import flipboard.util.FlipboardServiceDisabledActivity
import flipboard.util.LogMessage
import flipboard.util.SectionStore
import core.util.IntentExtras
import common.app.experiments.NglEduState
import toolbox.routing.DeepLinkRouter
import toolbox.usage.NavigationTracker

class HomeCarouselActivity : BaseActivity() {
    companion object {
        /**
         * Kept in the companion so code outside the activity can end it through stopFeedTrace;
         * each onCreate replaces the reference with a newly started trace.
         */
        private var feedTrace: Trace? = null

        /**
         * JvmOverloads gives Java callers a two-argument form with a null target. NEW_TASK
         * together with CLEAR_TASK makes the carousel start a fresh task, clearing activities
         * already in that task.
         */
        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context, navFrom: String, target: HomeCarouselTarget? = null): Intent =
                Intent(context, HomeCarouselActivity::class.java).apply {
                    putExtra("flipboard_nav_from", navFrom)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                    // Only CreateBoardTarget and SectionTarget, including its subclass
                    // CoverStoriesTarget, yield an id. For example, CoverStoriesTarget stores the
                    // section id "auth/flipboard/coverstories" and the target id "section". Every
                    // other target, and a null target, writes a null id.
                    val targetId = when (target) {
                        is HomeCarouselTarget.CreateBoardTarget -> "create_board"
                        is HomeCarouselTarget.SectionTarget -> {
                            putExtra("extra_home_carousel_target_section_id", target.sectionId)
                            "section"
                        }
                        else -> null
                    }
                    putExtra("extra_home_carousel_target", targetId)

                    // Targets map to page indexes: FirstPageTarget gives 1, ContentGuideTarget 2,
                    // DefaultTarget and HomeTarget 3, FourthPageTarget 4. A null target,
                    // CreateBoardTarget and any SectionTarget fall to 0, which is also the default
                    // onCreate uses when the extra is missing.
                    putExtra("extra_target_page_index", when (target) {
                        is HomeCarouselTarget.FirstPageTarget -> 1
                        is HomeCarouselTarget.DefaultTarget, is HomeCarouselTarget.HomeTarget -> 3
                        is HomeCarouselTarget.FourthPageTarget -> 4
                        is HomeCarouselTarget.ContentGuideTarget -> 2
                        else -> 0
                    })

                    // The bundle is always attached. It stays empty unless the target is a
                    // ContentGuideTarget, whose groupId may itself be null.
                    putExtra("extra_target_page_extras", Bundle().apply {
                        if (target is HomeCarouselTarget.ContentGuideTarget) {
                            putString("extra_content_guide_target_group_id", target.groupId)
                        }
                    })
                }

        // Lets the caller add attributes to the home feed trace, then stops and clears it.
        @Synchronized
        fun stopFeedTrace(addAttributes: Trace.() -> Unit) {
            // With no running trace the attribute block is never invoked. The field is cleared
            // either way, so a second call does nothing.
            feedTrace?.also {
                it.addAttributes()
                it.stop()
            }
            feedTrace = null
        }
    }

    private lateinit var bottomNavUiPresenter: BottomNavPresenter
    private lateinit var homeCarouselPresenter: HomeCarouselPresenter
    /**
     * Both flags are set from the nav source in onCreate, read by the prompt chain in onResume and
     * cleared in onPause.
     */
    private var firstLaunch = false
    private var startupLaunch = false
    /**
     * ViewModelProvider returns the same instance across configuration changes, which is why
     * initialize guards against running its block twice.
     */
    private val viewModel: HomeCarouselViewModel by lazy {
        ViewModelProvider(this).get(HomeCarouselViewModel::class.java)
    }

    /**
     * Each subclass is turned into intent extras by createIntent; only SectionTarget and
     * ContentGuideTarget carry data of their own.
     */
    sealed class HomeCarouselTarget {
        class DefaultTarget : HomeCarouselTarget()
        class FirstPageTarget : HomeCarouselTarget()
        class HomeTarget : HomeCarouselTarget()
        class CreateBoardTarget : HomeCarouselTarget()
        class CoverStoriesTarget : SectionTarget("auth/flipboard/coverstories")
        class FourthPageTarget : HomeCarouselTarget()
        class ContentGuideTarget(val groupId: String? = null) : HomeCarouselTarget()
        open class SectionTarget(val sectionId: String) : HomeCarouselTarget()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The trace is started before super.onCreate, so the base activity's setup counts toward
        // the measured time.
        feedTrace = FirebasePerformance.startTrace("Time to home feed content")
        super.onCreate(savedInstanceState)
        HISTORY_ENABLED = true

        // A missing extra becomes "unknown", which matches neither launch flag.
        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        firstLaunch = navFrom == "firstlaunch"
        startupLaunch = navFrom == "startup"

        val manager = FlipboardManager.instance
        // This branch finishes and returns before either presenter is assigned.
        if (manager.shouldRedirectHome()) {
            if (manager.isBriefingPlus()) {
                BriefingLauncher.launch(this, navFrom, "briefing_plus_unknown")
            } else {
                AppPreferences.getSharedPreferences().edit()
                        .putBoolean("show_firstlaunch_smartlink_message", true)
                        .apply()
                // All extras from the launching intent are copied onto the redirect.
                val intent = FlipboardServiceDisabledActivity.createIntent(this).apply { putExtras(getIntent()) }
                startActivity(intent)
            }
            finish()
            return
        }

        setBottomNavVisible(true)
        // The block only runs on the view model's first initialization, so a recreated activity
        // keeps the original targets rather than reading them again from its intent.
        viewModel.initialize {
            it.targetPageIndex = IntentExtras.getInt(intent, "extra_target_page_index", 0)
            it.targetPageId = IntentExtras.getString(intent, "extra_home_carousel_target")
            it.targetSectionId = IntentExtras.getString(intent, "extra_home_carousel_target_section_id")
        }
        homeCarouselPresenter = HomeCarouselPresenter(this, viewModel, savedInstanceState)

        // The bottom nav presenter gets the content-guide page extras along with the carousel
        // presenter and the shared view model.
        bottomNavUiPresenter = BottomNavPresenter(this,
                viewModel,
                homeCarouselPresenter,
                IntentExtras.getBundle(intent, "extra_target_page_extras"))

        setContentView(bottomNavUiPresenter.rootView)
        showDefaultTransition = false
        // Returning true consumes the back press; otherwise the bottom nav presenter's result
        // decides.
        addBackPressHandler {
            // Close an open bottom sheet before passing the back press on.
            if (bottomSheetLayout.isSheetShowing()) {
                bottomSheetLayout.dismissSheet()
                true
            } else bottomNavUiPresenter.onBackPressed()
        }

        // Launches whose "launch_from" extra is "widget" are also routed to the cover stories
        // section.
        if (IntentExtras.getString(intent, "launch_from") == "widget") {
            DeepLinkRouter.route(intent, "auth/flipboard/coverstories", null, null)
        }

        val eventBus = manager.eventBus()
        // An expired event bus is reset when the screen is created.
        if (eventBus.isExpiredAt(System.currentTimeMillis())) {
            eventBus.reset(null)
        }

        NavigationTracker.onScreenShown(this, "home_carousel")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Unlike onCreate, these values go straight to the presenter and do not update the view
        // model's targets; navFrom may be null here.
        val index = IntentExtras.getInt(intent, "extra_target_page_index", 0)
        val extras = IntentExtras.getBundle(intent, "extra_target_page_extras")
        val navFrom = IntentExtras.getString(intent, "flipboard_nav_from")

        // The presenter is not set up when onCreate finished early.
        if (this::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.onNewIntent(index, extras, navFrom)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        homeCarouselPresenter.onActivityResult(requestCode, resultCode, data)
        ActivityResultUtil.onActivityResult(this, requestCode, resultCode, "app_launch")
    }

    override fun onResume() {
        super.onResume()
        AdsDialogs.onActivityResumed(this)
        // Posting defers the prompt chain to the content view's message queue instead of running
        // it inside onResume.
        contentView().post {
            // At most one prompt is attempted per resume, in this order: the consent prompt if
            // needed, then the guide on first launch, then on startup the local topics prompt, NGL
            // toggle edu, the view history edu and finally a forced consent prompt.
            if (GdprConsentManager.showConsentPromptIfNeeded(this@HomeCarouselActivity)) {
                logDebug("attempting to show GDPR consent prompt")
            } else if (firstLaunch) {
                startActivity(Intent(this@HomeCarouselActivity, GuideActivity::class.java))
            } else if (!firstLaunch && startupLaunch) {
                val showedLocalTopicsPrompt = ActivityResultUtil.tryShowLocalTopicsPrompt(
                        this@HomeCarouselActivity, "app_launch")
                if (showedLocalTopicsPrompt) {
                    logDebug("showing local topics prompt")
                } else if (NglEduState.tryShowToggleEdu(this@HomeCarouselActivity)) {
                    logDebug("showing NGL toggle edu")
                } else if (bottomNavUiPresenter.tryShowEdu(ViewHistoryDependencies::tryShowViewHistoryEduOnHome)) {
                    logDebug("Showing view history EDU")
                } else {
                    if (GdprConsentManager.showConsentPrompt(this@HomeCarouselActivity, true)) {
                        logDebug("attempting to show GDPR consent prompt, forcing a use of the consent library")
                    }
                }
            }
        }
    }

    // Logs only while the current log is enabled; a non-main log adds its name to the tag.
    private fun logDebug(message: String) {
        val log = LogMessage.defaultLog()
        if (log.isEnabled) {
            Log.d(if (log === LogMessage.MAIN) LogMessage.rootTag else LogMessage.rootTag + ": " + log.name, message)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        homeCarouselPresenter.onSaveInstanceState(outState)
    }

    override fun onActivityRefresh() {
        super.onActivityRefresh()
        homeCarouselPresenter.onActivityRefresh()
    }

    override fun onPause() {
        // Clearing the flags before super means later resumes skip the first-launch and startup
        // branches and only check the consent prompt.
        firstLaunch = false
        startupLaunch = false
        super.onPause()
    }

    override fun onDestroy() {
        if (this::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.onDestroy()
        }
        super.onDestroy()
    }

    /**
     * These overrides expose the shared view model and forward feed items, nav source and section
     * queries to the bottom nav presenter.
     */
    override fun getPresenterViewModel(): HomeCarouselViewModel {
        return viewModel
    }

    override fun getFeedItems(): List<FeedItem> {
        return bottomNavUiPresenter.feedItems()
    }

    override fun getNavSource(): String {
        return bottomNavUiPresenter.navFrom()
    }

    override fun getSection(): Section? {
        return bottomNavUiPresenter.section()
    }

    /**
     * Holds carousel targets and section filter state in memory; the section maps start empty, the
     * filter mode starts at ALL and the source type at USER_DEFINED.
     */
    class HomeCarouselViewModel : FlipboardViewModel(), SectionStore, ViewState {
        private var initialized = false
        var targetPageIndex: Int = 0
        var targetPageId: String? = null
        var targetSectionId: String? = null
        private var sourceName: String = "home_carousel"
        /**
         * Only the first call runs the block; later calls are ignored even if they carry different
         * values.
         */
        fun initialize(initialization: (HomeCarouselViewModel) -> Unit) {
            if (!initialized) {
                initialized = true
                initialization(this)
            }
        }

        /**
         * Loaded state is the flag written by setSyncEnabled, which starts false.
         */
        override fun isLoaded(): Boolean {
            return pageVisible
        }

        /**
         * The live map is returned, so callers that edit it change the view model's state.
         */
        override fun getSectionFlags(): MutableMap<Section, Boolean> {
            return sectionEnabled
        }

        override fun getFilterMode(): FilterMode {
            return filterMode
        }

        override fun getSectionTitles(): Map<Section, String> {
            return sectionTitles
        }

        override fun getSourceType(): SourceType {
            return sourceType
        }

        override fun getTitle(): String {
            // No setter changes sourceName, so the title is always "home_carousel".
            return sourceName
        }

        override fun getHeaderText(): CharSequence {
            return headerText
        }

        override fun getSectionStates(): Map<Section, SectionRenderState> {
            return sectionStates
        }

        override fun hasPendingPrompt(): Boolean {
            return pendingPrompt
        }

        override fun setSourceType(sourceType: SourceType) {
            this.sourceType = sourceType
        }

        override fun setSyncEnabled(enable: Boolean) {
            pageVisible = enable
        }

        override fun setHeaderText(headerText: CharSequence) {
            this.headerText = headerText
        }

        override fun setFilterMode(filterMode: FilterMode) {
            this.filterMode = filterMode
        }

        override fun setPendingPrompt(pendingPrompt: Boolean) {
            this.pendingPrompt = pendingPrompt
        }

        private val sectionStates = mutableMapOf<Section, SectionRenderState>()
        private var sectionEnabled: MutableMap<Section, Boolean> = mutableMapOf()
        private var sectionTitles: MutableMap<Section, String> = mutableMapOf()

        private var filterMode: FilterMode = FilterMode.ALL

        private var headerText: CharSequence = ""

        private var pendingPrompt: Boolean = false

        private var sourceType = SourceType.USER_DEFINED
        private var pageVisible: Boolean = false
    }
}
