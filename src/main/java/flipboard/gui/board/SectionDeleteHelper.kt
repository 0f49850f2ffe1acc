/*
 * Shows a confirmation dialog, and cancelling it does nothing. On confirm, a board is first
 * deleted on the server, and then the section is removed from favorites. The chain runs on the io
 * scheduler and delivers on the main thread. On either path it logs a remove_from_home usage
 * event. Success hands the new favorites and opt-out lists to onDeleted, and failure shows a
 * toast.
 */
package flipboard.gui.board

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.BaseActivity
import flipboard.app.R
import flipboard.gui.Toaster
import flipboard.io.FavoritesManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/** Deletes a user-owned section after confirmation and takes it off the home carousel. */
object SectionDeleteHelper {
    fun confirmDeleteSection(section: Section, activity: BaseActivity, remoteId: String, navMethod: UsageEvent.MethodEventData?,
                             navFrom: String, onDeleted: (List<Section>, List<Section>) -> Unit) {
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.delete_section)
            .setMessage(activity.getString(R.string.delete_section_confirmation, section.title))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete_section) { _, _ ->
                // Only boards can be deleted on the server; every section is removed from home.
                val delete: Observable<Any> = if (section.isBoard()) {
                    // A response whose success flag is false becomes an error, so removeFavorite
                    // is skipped and the error branch runs.
                    FlipboardManager.instance.flapClient.network.deleteBoards(listOf(section.tocSection.boardId))
                        .map<Any> { if (!it.success) throw IllegalStateException("Delete board failed: ${it.errormessage}") else it }
                } else Observable.just(Unit)
                // The work is subscribed on io and observed on the main thread, so the logging
                // callback and the toast touch the UI on the main thread.
                delete.flatMap { FavoritesManager.removeFavorite(section, navFrom) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // The final argument is 1 on success and 0 in the error branch below.
                        BoardUsage.logSectionAction(section, UsageEvent.EventDataType.remove_from_home, navMethod, navFrom, 1)
                        // Receives the favorites and opt-outs lists from the removal result.
                        onDeleted(it.favorites, it.optOuts)
                    }, {
                        BoardUsage.logSectionAction(section, UsageEvent.EventDataType.remove_from_home, navMethod, navFrom, 0)
                        // A server refusal and a failed removal both end here and show the same
                        // generic network error.
                        Toaster.showError(activity, activity.getString(R.string.generic_network_error))
                    })
            }
            .show()
    }
}
