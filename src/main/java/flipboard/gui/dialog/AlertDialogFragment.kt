package flipboard.gui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Alert dialog held by the fragment manager. Texts are given as Strings or string resource ids and
 * resolved when the dialog is built.
 */
open class AlertDialogFragment : DialogFragment() {
    private var title: Any? = null
    private var message: Any? = null
    // positive, negative, neutral
    private val buttonTexts = arrayOfNulls<Any>(3)
    private var autoDismiss = true
    private var listener: DialogEventListener? = null

    fun setTitle(title: String) { this.title = title }
    fun setTitleResource(titleResId: Int) { title = titleResId }
    fun setMessage(message: String) { this.message = message }
    fun setMessage(messageResId: Int) { message = messageResId }
    fun setPositiveButtonText(text: String) { buttonTexts[0] = text }
    fun setPositiveButtonText(textResId: Int) { buttonTexts[0] = textResId }
    fun setNegativeButtonText(text: String) { buttonTexts[1] = text }
    fun setNegativeButtonText(textResId: Int) { buttonTexts[1] = textResId }
    fun setNeutralButtonText(text: String) { buttonTexts[2] = text }

    /** When false, a button click leaves the dialog open; the listener decides. */
    fun setAutoDismiss(autoDismiss: Boolean) { this.autoDismiss = autoDismiss }

    fun setListener(listener: DialogEventListener) { this.listener = listener }

    fun show(activity: FragmentActivity, tag: String) = show(activity.supportFragmentManager, tag)

    /** Lets subclasses add a view or items before the dialog is created. */
    protected open fun configure(builder: MaterialAlertDialogBuilder) {}

    protected open fun onButtonClick(which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) listener?.onPositive(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Texts and listeners are not kept across recreation, so a recreated dialog closes itself.
        if (savedInstanceState != null) {
            showsDialog = false
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
        text(title)?.let { builder.setTitle(it) }
        text(message)?.let { builder.setMessage(it) }
        text(buttonTexts[0])?.let { builder.setPositiveButton(it, null) }
        text(buttonTexts[1])?.let { builder.setNegativeButton(it, null) }
        text(buttonTexts[2])?.let { builder.setNeutralButton(it, null) }
        configure(builder)
        val dialog = builder.create()
        // The buttons are wired once shown, so that a click can keep the dialog open.
        dialog.setOnShowListener {
            for (which in intArrayOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)) {
                dialog.getButton(which)?.setOnClickListener {
                    onButtonClick(which)
                    if (autoDismiss) dismissAllowingStateLoss()
                }
            }
        }
        return dialog
    }

    private fun text(value: Any?): CharSequence? = if (value is Int) getString(value) else value as CharSequence?
}
