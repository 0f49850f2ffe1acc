/*
 * Builds its text field inside configure, which the base class calls while creating the dialog,
 * from values stored by the setters; the setters therefore have to run before the dialog is shown.
 * Button clicks are sent to a DialogListener instead of the base listener. Whether a click also
 * closes the dialog follows the base autoDismiss setting.
 */
package flipboard.gui.dialog

import android.content.DialogInterface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rengwuxian.materialedittext.MaterialEditText
import com.rengwuxian.materialedittext.validation.METValidator

/** An alert dialog with one text field whose validators the caller runs through [editText]. */
class InputDialogFragment : AlertDialogFragment() {
    private var inputType = InputType.TYPE_CLASS_TEXT
    /**
     * With 0, the counter shows only the current length, with no limit beside it.
     */
    private var maxLength = 0
    private var showCharacterCount = false
    private var inputText: String? = null
    private var dialogListener: DialogListener? = null
    val validators: MutableList<METValidator> = mutableListOf()

    /** The field, once the dialog has been built. */
    var editText: MaterialEditText? = null
        private set

    /** Flags such as TYPE_TEXT_FLAG_CAP_WORDS; the text class is always added. */
    fun setInputType(inputType: Int) { this.inputType = InputType.TYPE_CLASS_TEXT or inputType }
    fun setMaxLength(maxLength: Int) { this.maxLength = maxLength }
    fun setShowCharacterCount(show: Boolean) { showCharacterCount = show }
    fun setInputText(text: String) { inputText = text }
    fun setDialogListener(listener: DialogListener) { dialogListener = listener }

    override fun configure(builder: MaterialAlertDialogBuilder) {
        val context = requireContext()
        val padding = (20 * resources.displayMetrics.density).toInt()
        val field = MaterialEditText(context)
        field.inputType = inputType
        field.maxCharacters = maxLength
        field.setText(inputText)
        // Puts the cursor after any prefilled text, so "News" leaves the selection at 4.
        inputText?.let { field.setSelection(it.length) }
        // The validators are copied into the field as it is built, so entries added to the list
        // after this point do not reach the current field.
        validators.forEach { field.addValidator(it) }
        // Assigned only here, so it stays null until the dialog is built, and each rebuild creates
        // a new field.
        editText = field
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, 0)
            addView(field)
        }
        if (showCharacterCount) {
            val counter = TextView(context).apply { textAlignment = TextView.TEXT_ALIGNMENT_VIEW_END }
            // With 12 characters typed and maxLength 40 this shows "12 / 40"; with maxLength 0 it
            // shows "12".
            val update = { counter.text = if (maxLength > 0) "${field.length()} / $maxLength" else field.length().toString() }
            // Called once right away, so the counter shows the prefilled length before the first
            // edit.
            update()
            field.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) { update() }
            })
            layout.addView(counter)
        }
        builder.setView(layout)
    }

    /**
     * Overrides the base behaviour, so no DialogEventListener.onPositive call is made, and the
     * neutral button reaches no callback.
     */
    override fun onButtonClick(which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> dialogListener?.onPositiveButtonClick(this)
            DialogInterface.BUTTON_NEGATIVE -> dialogListener?.onNegativeButtonClick(this)
        }
    }

    /**
     * Fires on every dismissal, whether from autoDismiss after a button click or from cancelling.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dialogListener?.onDismiss(this)
    }
}
