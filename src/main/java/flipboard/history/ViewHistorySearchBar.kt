/*
 * A white, raised toolbar that switches between a title mode, showing the title, search and clear
 * buttons, and a search mode, showing only the edit text. Tapping the search button enters search
 * mode. Back leaves search mode first and calls onClickBack only when search was not showing. Each
 * text change updates the leading search icon at once and, after a 500 ms debounce on the main
 * thread, passes the text to searchTextChangedCallback. Showing and hiding search submit enter and
 * exit usage events, and the exit event carries the time measured from searchStartTime.
 */
package flipboard.history

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView
import com.jakewharton.rxbinding4.widget.textChanges
import flipboard.app.R
import core.util.IntentExtras
import core.util.ScreenUtil
import core.util.getColorCompat
import core.util.observeOnMain
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.TimeUnit

/**
 * A bar with a back button, a title and a toggleable search box.
 */
class ViewHistorySearchBar(context: Context) : FrameLayout(context) {

    private val backButton: View
    private val searchEditText: TextView
    val clearButton: View
    val titleView: TextView
    val searchButton: View

    /**
     * Callback when the back button is clicked
     */
    var onClickBack: (() -> Unit)? = null

    /**
     * Callback when the search box text changes
     */
    var searchTextChangedCallback: ((String?) -> Unit)? = null

    /**
     * Callback when the visibility of the search box is changed
     */
    var searchModeToggled: ((Boolean) -> Unit)? = null
    private val searchIcon: Drawable
    /**
     * -1 means no search session is being timed; it is set when search opens and reset when it
     * closes.
     */
    private var searchStartTime: Long = -1

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.view_history_search_bar, this)
        backButton = findViewById(R.id.view_history_action_bar_back_button)
        searchEditText = findViewById(R.id.view_history_action_bar_search_edit_text)
        clearButton =  findViewById(R.id.view_history_action_bar_clear_button)
        titleView = findViewById(R.id.view_history_action_bar_title_view)
        searchButton = findViewById(R.id.view_history_action_bar_search_button)
        searchIcon = IntentExtras.getDrawable(context, R.drawable.ic_search_history)
        setBackgroundColor(context.getColorCompat(R.color.white))

        // add a shadow
        elevation = context.resources.getDimension(R.dimen.level3_shadow)

        searchButton.setOnClickListener {
            setSearchVisible(true)
        }

        backButton.setOnClickListener {
            // dismissSearch returns true when it closed the search box, so that press is consumed
            // instead of reaching onClickBack.
            if (!dismissSearch()) {
                onClickBack?.invoke()
            }
        }

        // Runs without debounce on every emission; the search icon fills only the left drawable
        // slot while the text is empty, and the top, right and bottom drawables are kept.
        searchEditText.textChanges().doOnNext {
            val drawables = searchEditText.compoundDrawables
            if (it.isNullOrEmpty()) {
                searchEditText.setCompoundDrawablesWithIntrinsicBounds(
                    searchIcon, drawables[1], drawables[2], drawables[3])
            } else {
                searchEditText.setCompoundDrawablesWithIntrinsicBounds(
                    null, drawables[1], drawables[2], drawables[3])
            }
        }.debounce(500, TimeUnit.MILLISECONDS)
            .observeOnMain()
            .doOnNext { searchTextChangedCallback?.invoke(it?.toString()) }
            .subscribe()

        // The IME search action only hides the keyboard, since results already come from the
        // text-change stream; other actions are not consumed.
        searchEditText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                ScreenUtil.hideKeyboard(context, v)
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
    }

    /**
     * Show or hide the search box.
     *
     * @param visible true to show, false to hide
     */
    private fun setSearchVisible(visible: Boolean) {
        // Fires before the views change and on every call, even if the box is already in the
        // requested state.
        searchModeToggled?.invoke(visible)
        searchEditText.visibility = if (visible) View.VISIBLE else View.GONE
        searchButton.visibility = if (visible) View.GONE else View.VISIBLE
        clearButton.visibility = if (visible) View.GONE else View.VISIBLE
        titleView.visibility = if (visible) View.GONE else View.VISIBLE
        if (visible) {
            // start timing and create enter event
            searchStartTime = System.currentTimeMillis()

            val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.search_history)
            event.submit()

            searchEditText.requestFocus()
            ScreenUtil.showKeyboard(context, searchEditText, 0)
        } else {
            // create exit event
            val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
            event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.search_history)
            // An exit without a timed start sends no time_spent; shown at 1000 ms and hidden at
            // 4500 ms gives 3500.
            if (searchStartTime > -1) {
                event.set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - searchStartTime)
            }
            event.submit()
            searchStartTime = -1
        }
    }

    /**
     * Clear and hide the search box.
     *
     * @return true if the search box was visible, false otherwise
     */
    fun dismissSearch(): Boolean {
        if (searchEditText.visibility == View.VISIBLE) {
            setSearchVisible(false)
            // Clearing the text emits an empty string, which restores the search icon and, after
            // the debounce, sends "" to searchTextChangedCallback.
            searchEditText.text = ""
            ScreenUtil.hideKeyboard(context, this)
            return true
        }
        return false
    }
}
