/*
 * Shows a bottom sheet where the user picks subtopics for a topic section and saves them as a
 * topical board. On construction it loads the user's existing board for the section's root topic,
 * if any, then loads the suggested topic groups into a TopicPickerCloud, and wires up search,
 * cancel and done. Done compares the selection with the topics loaded from the server. It then
 * either updates the existing board, using its id and version, or creates a new board rooted at
 * the section's topic. Dismissal reports whether a board was created, logs an edit event if
 * nothing was saved, and unregisters the back handler. The loaded board id, root topic id, saved
 * topics and current selection are shared by the loading callbacks, the listeners and the save
 * path.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import com.jakewharton.rxbinding4.widget.textChanges
import flipboard.activities.BaseActivity
import core.analytics.events.SectionUsageEvents
import flipboard.app.R
import flipboard.gui.FLSearchEditText
import flipboard.gui.IconButton
import flipboard.gui.Toaster
import flipboard.gui.bindDimen
import flipboard.model.SectionSearchResponse
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRemoteEvent
import flipboard.service.SectionUpdater
import flipboard.service.ServiceEventBus
import core.util.ScreenUtil
import core.util.observeOnMain
import core.util.rx.ObserverAdapter
import core.util.subscribeIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.StringUtil
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit

/**
 * Built through show, which passes the activity's own bottom sheet as the parent; notifyDismissed
 * receives boardCreated when that sheet is dismissed.
 */
class TopicCustomizeSheet(
    private val section: Section,
    val activity: BaseActivity,
    parentBottomSheet: BottomSheetLayout,
    private val navMethod: UsageEvent.MethodEventData?,
    private val navFrom: String,
    @StringRes doneTextRes: Int,
    @StringRes cancelTextRes: Int,
    notifyDismissed: (Boolean) -> Unit,
) {

    companion object {
        fun show(
            activity: BaseActivity,
            section: Section,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String,
            @StringRes doneTextRes: Int = R.string.ok,
            @StringRes cancelTextRes: Int = R.string.cancel,
            onSheetDismissedCallback: (Boolean) -> Unit = {},
        ) {
            // Any sheet already open is dismissed first, so this one replaces it rather than
            // stacking on it.
            activity.bottomSheetLayout.dismissSheet()
            val parentBottomSheet = activity.bottomSheetLayout
            val sheet = TopicCustomizeSheet(section, activity, parentBottomSheet, navMethod, navFrom, doneTextRes, cancelTextRes, onSheetDismissedCallback)
            val screenHeight = activity.bottomSheetLayout.height
            val buttonsView = sheet.buttonsContainer
            // The sheet first peeks at two thirds of the layout height, so a layout 1800 px high
            // peeks at a translation of 1200 px.
            activity.bottomSheetLayout.setPeekSheetTranslation(screenHeight * 2f / 3f)
            activity.bottomSheetLayout.showWithSheetView(sheet.contentView, object : BaseViewTransformer() {
                override fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View?) {
                    // Keep the buttons pinned to the visible top edge of the sheet
                    buttonsView.y = translation - buttonsView.height
                }
            })
            SectionNavTracker.trackShown(section, navFrom, section.getTocSection().subsections)
        }
    }

    /**
     * Null until the board fetch finds a board whose root topic matches this section; if it is
     * still null at Done, a new board is created.
     */
    private var boardId: String? = null
    /**
     * Either the matched board's root topic or the section's own remote id; it is kept out of the
     * picker and search results, and it is never sent as a removal.
     */
    private var rootTopicRemoteId: String? = null
    /**
     * Set only after a save returns a result; it decides the success flag of the edit event and
     * whether dismissal logs one.
     */
    private var changed = false
    /**
     * True only when a save created a new board; this is the value passed to notifyDismissed.
     */
    private var boardCreated = false

    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.topic_customize, parentBottomSheet, false)
    private val topicPicker: TopicPickerCloud = contentView.findViewById(R.id.topic_customize_picker)
    private val titleView: TextView = contentView.findViewById(R.id.topic_customize_title)
    private val subtitleView: TextView = contentView.findViewById(R.id.topic_customize_subtitle)
    private val searchBar: FLSearchEditText = contentView.findViewById(R.id.topic_customize_search_bar)
    private val searchIcon: View = contentView.findViewById(R.id.topic_customize_search_icon)
    private val navBackButton: View = contentView.findViewById(R.id.topic_customize_nav_back_button)
    private val buttonsContainer: View = contentView.findViewById(R.id.topic_customize_buttons_container)
    private val cancelButton: TextView = contentView.findViewById(R.id.topic_customize_cancel)
    private val doneButton: IconButton = contentView.findViewById(R.id.topic_customize_done)
    private val spacingPx by bindDimen(contentView, R.dimen.topic_customize_spacing)

    /**
     * Topics that were on the board when it was loaded; the baseline that Done compares the
     * selection against.
     */
    private var savedTopics: Set<TopicInfo> = setOf()
    /**
     * Subsections last returned by the server; logEditEvent joins their ids into target_id.
     */
    private var sectionTopics: List<TopicInfo> = listOf()
    var selectedTopics = setOf<TopicInfo>()

    init {
        val title = section.getTitle()?.let { StringUtil.toDisplayText(it) }
        titleView.text = title
        subtitleView.text = activity.getString(R.string.topic_customize_subtitle_format, title)

        // Cloud width is the screen width minus the picker's horizontal padding and three
        // spacings, so with a 1080 px screen, 16 px padding on each side and 8 px spacing the
        // width is 1024 px.
        val topicPickerWidth = ScreenUtil.getScreenWidth(activity) - topicPicker.paddingLeft - topicPicker.paddingRight - 3 * spacingPx
        topicPicker.setupLayout(topicPickerWidth, R.layout.topic_picker_item, R.layout.topic_picker_secondary_item)

        // Version of the existing board, sent along with updates to it
        var boardVersion = -1
        // A section that is already a topical board fetches that board directly; any other section
        // fetches all the user's boards and matches them by root topic.
        val boardsObservable = if (section.isTopicalBoard()) {
            FlipboardManager.instance.flapClient.fetchBoard(section)
        } else {
            FlipboardManager.instance.flapClient.fetchBoards()
        }
        // Matching compares each board's root topic with the section's meta root topic, or with
        // its remote id when that is null; if several boards match, the last one wins.
        boardsObservable.subscribeIo().observeOnMain().doOnNext { response ->
            val sectionItem = response.results.lastOrNull { board ->
                board.rootTopic?.remoteid?.let { Section.isSameRemoteId(it, section.getMeta().rootTopic ?: section.getRemoteId()) } == true
            }
            if (sectionItem != null) {
                boardId = sectionItem.boardId
                // Existing subsections are marked selected so the picker shows them checked. The
                // root topic stays in savedTopics even though it is filtered out of the picker.
                sectionItem.subsections.forEach { it.isSelected = true }
                sectionTopics = sectionItem.subsections
                rootTopicRemoteId = sectionItem.rootTopic?.remoteid
                topicPicker.addTopics(sectionItem.subsections.filter { it.remoteid != rootTopicRemoteId })
                savedTopics = sectionItem.subsections.toSet()
                selectedTopics = savedTopics
                boardVersion = sectionItem.version
            } else {
                // No matching board, so the section itself becomes the root and boardId stays
                // null.
                rootTopicRemoteId = section.getRemoteId()
            }
        }.doFinally {
            // Runs in doFinally so it starts only after the board fetch has ended and
            // rootTopicRemoteId may be set. Each group is emitted separately and appended to the
            // picker in order.
            FlipboardManager.instance.flapClient.network.customizeBoard(rootTopicRemoteId).subscribeIo().flatMap { Observable.fromIterable(it.groups) }.observeOnMain().doOnNext { group ->
                topicPicker.addTopics(group.subsections.filter { it.remoteid != rootTopicRemoteId })
                // Topics flagged preselect are added to the selection. The section flag is cleared
                // on completion, so this preselection happens only for the first complete load.
                if (section.getPreselectTopics()) {
                    group.subsections.filter { it.preselect }.apply {
                        forEach { it.isSelected = true }
                        selectedTopics = selectedTopics.plus(this)
                        topicPicker.refreshSelection()
                    }
                }
            }.doOnComplete {
                section.setPreselectTopics(false)
            }.subscribe(ObserverAdapter())
        }.subscribe(ObserverAdapter())

        topicPicker.setOnSelectedTopicsChangedListener(object : TopicPickerCloud.OnSelectedTopicsChangedListener {
            override fun onSelectedTopicsChanged(topics: Map<String, TopicInfo>, affectedTopic: TopicInfo, selected: Boolean) {
                // Tapping a quasi-topic opens search instead of changing the selection.
                if (affectedTopic.isQuasiTopic()) {
                    updateSearchVisibility(true)
                    topicPicker.enterSearchMode()
                } else {
                    // The selection is replaced with the picker's whole current map, which never
                    // contains the root topic.
                    selectedTopics = topics.values.toSet()
                }
            }
        })

        // Only gaining focus is handled; losing focus leaves search mode as it is.
        searchBar.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    updateSearchVisibility(true)
                    parentBottomSheet.expandSheet()
                    topicPicker.enterSearchMode()
                }
            }
        })

        // Text changes are debounced by 250 ms. Non-empty text runs a topic search, while empty
        // text keeps the picker in search mode if the bar is focused and exits it otherwise.
        searchBar.textChanges().debounce(250, TimeUnit.MILLISECONDS)
                .observeOnMain()
                .flatMap { s ->
                    val searchText = s.toString().trim()
                    if (searchText.isNotEmpty()) {
                        return@flatMap FlipboardManager.instance.flapClient.searchSections(searchText, "topic").observeOnMain().doOnNext { response ->
                            val resultsList = response.searchResultItems
                                    .filter { it.remoteid != rootTopicRemoteId }
                                    .map {
                                        // Search results are turned into topic-type TopicInfo
                                        // objects carrying only the remote id and title.
                                        TopicInfo().apply {
                                            feedType = "topic"
                                            remoteid = it.remoteid as String
                                            this.title = it.title
                                        }
                                    }
                            contentView.post {
                                topicPicker.showSearchResults(resultsList)
                            }
                        }.onErrorResumeNext {
                            return@onErrorResumeNext Observable.empty()
                        }
                    } else {
                        if (searchBar.isFocused) {
                            topicPicker.enterSearchMode()
                        } else {
                            topicPicker.exitSearchMode()
                        }
                        return@flatMap Observable.empty<SectionSearchResponse>()
                    }
                }
                .subscribe(ObserverAdapter())

        // Clears the query, restores the search icon, moves focus off the bar and hides the
        // keyboard.
        navBackButton.setOnClickListener {
            searchBar.setText("")
            updateSearchVisibility(false)
            topicPicker.exitSearchMode()
            contentView.requestFocus()
            ScreenUtil.hideKeyboard(activity)
        }

        cancelButton.setText(cancelTextRes)
        cancelButton.setOnClickListener {
            parentBottomSheet.dismissSheet()
        }

        doneButton.setText(doneTextRes)
        doneButton.setOnClickListener {
            // An empty selection is rejected only for sections that require one; the sheet stays
            // open with an error toast.
            if (section.requiresTopicSelection() && selectedTopics.isEmpty()) {
                Toaster.showError(activity, activity.getString(R.string.topic_customize_empty_selection_error))
            } else {
                // For example, with saved {root, A, B} and selected {B, C}, added is {C} and
                // removed is {A}, because the root is filtered out of the removals.
                val addedItems = selectedTopics.minus(savedTopics)
                val removedItems = savedTopics.minus(selectedTopics).filter { it.remoteid != rootTopicRemoteId }
                // Nothing changed, so the sheet closes without a request.
                if (addedItems.isEmpty() && removedItems.isEmpty()) {
                    parentBottomSheet.dismissSheet()
                } else {
                    doneButton.showLoading(null)
                    doneButton.isEnabled = false
                    // An existing board is updated with its version, and an empty list is sent as
                    // null. Otherwise a board is created from the added topics plus the root
                    // topic.
                    val responseObservable = boardId?.let {
                        val added = if (addedItems.isNotEmpty()) addedItems.map { it.remoteid }.toCollection(ArrayList()) else null
                        val removed = if (removedItems.isNotEmpty()) removedItems.map { it.remoteid }.toCollection(ArrayList()) else null
                        FlipboardManager.instance.flapClient.network.updateBoardAddAndRemoveSections(it, added, removed, boardVersion)
                    } ?: FlipboardManager.instance
                            .flapClient
                            .network
                            .createBoard(section.getTitle(), rootTopicRemoteId,
                                    addedItems.map { it.remoteid }.toMutableList().plus(rootTopicRemoteId))
                    // The button is re-enabled whether or not the request succeeds. On completion
                    // a toast is shown, the sheet closes and the section is refreshed; on error
                    // only an error toast is shown and the sheet stays open.
                    responseObservable.subscribeIo().observeOnMain().doFinally { doneButton.hideLoading(); doneButton.isEnabled = true }.doOnNext { response ->
                        response.results.firstOrNull()?.let {
                            changed = true
                            sectionTopics = it.subsections
                            // boardId is still null, so this save created the board. The new
                            // section is announced on the event bus and the creation is tracked.
                            if (boardId == null) {
                                boardCreated = true
                                ServiceEventBus.eventBus.post(SectionRemoteEvent(FlipboardManager.instance.user, it.remoteid))
                                BoardActions.trackBoardCreated("topical_board", 1, navFrom, it)
                            }
                            logEditEvent()
                        }
                    }.doOnComplete { Toaster.showMessage(activity, activity.getString(R.string.topic_customize_saved)); parentBottomSheet.dismissSheet(); SectionUpdater.updateSection(section, false, false) }.doOnError { Toaster.showError(activity, activity.getString(R.string.topic_customize_save_error)) }.subscribe(ObserverAdapter())
                }
            }
        }

        // The listener removes itself after its first call, so a later sheet in the same layout
        // does not trigger it. An edit event with success 0 is logged only when no save went
        // through.
        parentBottomSheet.addOnSheetDismissedListener(object : OnSheetDismissedListener {
            override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                notifyDismissed(boardCreated)
                ScreenUtil.hideKeyboard(activity)
                activity.removeBackPressHandler(backListener)
                if (!changed) {
                    logEditEvent()
                }
                bottomSheetLayout.removeOnSheetDismissedListener(this)
            }
        })
    }

    /**
     * Reports success as 1 or 0 from changed, and sends the comma-joined ids of sectionTopics as
     * target_id.
     */
    private fun logEditEvent() {
        SectionUsageEvents.create(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section).apply {
            set(UsageEvent.CommonEventData.success, if (changed) 1 else 0)
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
            set(UsageEvent.CommonEventData.method, navMethod)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.target_id, sectionTopics.joinToString(",") { it.remoteid })
            set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
            submit()
        }
    }

    /**
     * Switches between the back arrow and the search icon, and keeps the back-press handler
     * registered only while search is shown.
     */
    private fun updateSearchVisibility(show: Boolean) {
        navBackButton.visibility = if (show) View.VISIBLE else View.GONE
        searchIcon.visibility = if (show) View.GONE else View.VISIBLE
        if (show) {
            // The back handler is registered only while search is shown, and it is removed when
            // search is hidden or the sheet is dismissed.
            activity.addBackPressHandler(backListener)
        } else {
            activity.removeBackPressHandler(backListener)
        }
    }

    // While searching, the back key leaves search mode instead of closing the screen
    private val backListener by lazy {
        // Created lazily as a single instance, so the same object is added and removed as the back
        // handler.
        object : BaseActivity.BackPressHandler {
            override fun onBackPressed(): Boolean {
                // Reuses the nav back button's click path and returns true, so the back press is
                // consumed.
                navBackButton.performClick()
                return true
            }
        }
    }
}
