package flipboard.gui.dialog

import androidx.fragment.app.DialogFragment

/** Callback of an [InputDialogFragment]; override what is needed. */
open class DialogListener {
    open fun onPositiveButtonClick(dialog: DialogFragment) {}
    open fun onNegativeButtonClick(dialog: DialogFragment) {}
    open fun onDismiss(dialog: DialogFragment) {}
}
