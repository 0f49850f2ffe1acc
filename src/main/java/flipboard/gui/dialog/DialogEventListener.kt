package flipboard.gui.dialog

import androidx.fragment.app.DialogFragment

/** Callback of an [AlertDialogFragment]; override what is needed. */
open class DialogEventListener {
    open fun onPositive(dialogFragment: DialogFragment) {}
}
