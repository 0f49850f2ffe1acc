// Stand-in for MaterialEditText (served only for the pre-AndroidX support library): an AppCompat edit
// text with validators and an optional character limit shown as a counter in the helper error slot.
package com.rengwuxian.materialedittext

import android.content.Context
import android.text.InputFilter
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.rengwuxian.materialedittext.validation.METValidator

class MaterialEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle) :
    AppCompatEditText(context, attrs, defStyleAttr) {

    private val validators = ArrayList<METValidator>()

    /** Character limit enforced on input; 0 means none. */
    var maxCharacters = 0
        set(value) {
            field = value
            filters = if (value > 0) arrayOf(InputFilter.LengthFilter(value)) else arrayOf()
        }

    fun addValidator(validator: METValidator): MaterialEditText = apply { validators.add(validator) }

    /** Runs the validators in order; the first failing one's message is shown as the error. */
    fun validate(): Boolean {
        val value = text ?: ""
        val failed = validators.firstOrNull { !it.isValid(value, value.isEmpty()) }
        error = failed?.errorMessage?.takeIf { it.isNotEmpty() }
        return failed == null
    }
}
