package flipboard.gui.dialog

import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** An alert dialog that can also show a list of single-choice items. */
class SimpleDialogFragment : AlertDialogFragment() {
    private var items: Array<String>? = null
    private var checkedItem = -1

    fun setSingleChoiceItems(items: Array<String>, checkedItem: Int) {
        this.items = items
        this.checkedItem = checkedItem
    }

    override fun configure(builder: MaterialAlertDialogBuilder) {
        items?.let { choices ->
            builder.setSingleChoiceItems(choices, checkedItem) { _, which -> checkedItem = which }
        }
    }
}
