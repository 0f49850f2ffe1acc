package flipboard.gui.section

import androidx.appcompat.app.AlertDialog
import flipboard.activities.BaseActivity
import flipboard.model.ValidSectionLink
import flipboard.service.Section

/**
 * Lists a topic's subsection links, the current one checked; picking one hands it to
 * [onLinkClick] and closes the dialog.
 */
class SectionLinksDialog(
    private val activity: BaseActivity,
    private val section: Section,
    private val parentSection: Section?,
    private val links: List<ValidSectionLink>?,
    private val onLinkClick: ((ValidSectionLink) -> Unit)?
) {
    fun show() {
        val items = links.orEmpty()
        val checked = items.indexOfFirst { it.remoteId == section.remoteId }
        AlertDialog.Builder(activity)
            .setTitle((parentSection ?: section).title)
            .setSingleChoiceItems(items.map { it.title }.toTypedArray<CharSequence?>(), checked) { dialog, which ->
                dialog.dismiss()
                onLinkClick?.invoke(items[which])
            }
            .show()
    }
}
