/*
 * Turns favorite and board changes into feedback. handleFavoriteResult runs the given change and
 * logs a section edit with success 1 or 0, then shows a toast. trackBoardCreated submits a
 * favorite event for a newly created board.
 */
package flipboard.gui.board

import flipboard.activities.BaseActivity
import flipboard.app.R
import flipboard.gui.Toaster
import flipboard.io.FavoritesAndOptOuts
import flipboard.model.BoardInfo
import flipboard.service.FavoritesLimitException
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/** Outcome handling of home-carousel favorite and board actions. */
object BoardActions {
    /** Runs a favorite change, logs it with its success, and tells the user about the outcome. */
    fun handleFavoriteResult(result: Observable<FavoritesAndOptOuts>, activity: BaseActivity, section: Section,
                             type: EventDataType, method: MethodEventData, navFrom: String, showConfirmation: Boolean) {
        // Subscribing here starts the change. The Disposable is not kept, so the change runs to
        // its end, and the toasts depend on Toaster's finishing check.
        result.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                BoardUsage.logSectionAction(section, type, method, navFrom, 1)
                // The confirmation toast is optional, but the usage event is logged either way.
                if (showConfirmation) Toaster.showMessage(activity, activity.getString(R.string.board_added_to_home))
            }, {
                BoardUsage.logSectionAction(section, type, method, navFrom, 0)
                // A FavoritesLimitException gets the home-full message; any other error gets the
                // generic network message.
                Toaster.showError(activity, activity.getString(if (it is FavoritesLimitException) R.string.home_full_error else R.string.generic_network_error))
            })
    }

    /** Logs the creation of a board with the number of sections it was created from. */
    fun trackBoardCreated(boardType: String, sectionCount: Int, navFrom: String, board: BoardInfo) {
        // Logged as a section favorite, with the board's remote id as section_id and its board id
        // as target_id.
        UsageEvent.create(UsageEvent.EventAction.favorite, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.type, boardType)
            .set(UsageEvent.CommonEventData.num_items, sectionCount)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.section_id, board.remoteid)
            .set(UsageEvent.CommonEventData.target_id, board.boardId)
            .submit()
    }
}
