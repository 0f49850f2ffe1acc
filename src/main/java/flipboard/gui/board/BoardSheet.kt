/*
 * Two entry points share one edit dialog: BoardSheet edits only a title, while MagazineSheet also
 * offers a description. showEditDialog builds the fields, trims the input on OK and calls the
 * given save function, then runs the returned Observable on the io scheduler. Success and failure
 * each log a personalize event with success 1 or 0 and show a toast.
 */
package flipboard.gui.board

import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.BaseActivity
import flipboard.app.R
import flipboard.gui.Toaster
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/** Edits the title of one of the user's boards. */
object BoardSheet {
    fun show(activity: BaseActivity, section: Section, navMethod: UsageEvent.MethodEventData?, navFrom: String) {
        showEditDialog(activity, section, navMethod, navFrom, false) { title, description ->
            val api = FlipboardManager.instance.flapClient.network
            api.getAllBoards().flatMap { response ->
                val board = response.results.last { it.remoteid == section.remoteId }
                // The board's version from that listing is sent along with the update.
                api.updateBoardTitleAndDescription(board.boardId, title, description, board.version)
            }
        }
    }
}

/** Edits the title and description of a magazine the user owns, keeping its other settings. */
object MagazineSheet {
    fun show(activity: BaseActivity, section: Section, magazine: Magazine?, navMethod: UsageEvent.MethodEventData?, navFrom: String) {
        // Without magazine data there are no settings to keep, so no dialog opens.
        if (magazine == null) return
        // A null description falls back to the magazine's current one, or to an empty string.
        // Visibility and the contributors-can-invite setting are passed back unchanged.
        showEditDialog(activity, section, navMethod, navFrom, true) { title, description ->
            FlipboardManager.instance.flapClient.network.updateMagazine(section.remoteId, magazine.magazineVisibility,
                title, description ?: magazine.description.orEmpty(), magazine.magazineContributorsCanInviteOthers)
        }
    }
}

private fun showEditDialog(activity: BaseActivity, section: Section, navMethod: UsageEvent.MethodEventData?, navFrom: String,
                           withDescription: Boolean, save: (String, String?) -> Observable<*>) {
    // The title field starts with the current title; the description field always starts empty.
    val titleField = EditText(activity).apply { setText(section.title); setHint(R.string.board_title_hint) }
    val descriptionField = EditText(activity).apply { setHint(R.string.board_description_hint) }
    val fields = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        val pad = (24 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad / 2, pad, 0)
        addView(titleField)
        // The description field exists either way but is only shown, and only read, when
        // withDescription is set.
        if (withDescription) addView(descriptionField)
    }
    MaterialAlertDialogBuilder(activity)
        .setTitle(activity.getString(R.string.edit_section_format, section.title))
        .setView(fields)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.ok) { _, _ ->
            val title = titleField.text.toString().trim()
            // A blank title saves nothing, yet the dialog still closes, as an alert dialog button
            // does.
            if (title.isEmpty()) return@setPositiveButton
            // Null when the dialog has no description field or it was left blank; for example, "
            // " trims to empty and gives null.
            val description = descriptionField.text.toString().trim().takeIf { withDescription && it.isNotEmpty() }
            save(title, description)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The same section and nav values are logged as for the failure below,
                    // differing only in the success flag.
                    BoardUsage.logSectionAction(section, UsageEvent.EventDataType.personalize, navMethod, navFrom, 1)
                    Toaster.showMessage(activity, activity.getString(R.string.topic_customize_saved))
                }, {
                    BoardUsage.logSectionAction(section, UsageEvent.EventDataType.personalize, navMethod, navFrom, 0)
                    Toaster.showError(activity, activity.getString(R.string.topic_customize_save_error))
                })
        }
        .show()
}
