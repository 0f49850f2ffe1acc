/*
 * Builds a bottom-sheet dialog whose content is a vertical list of text rows. Items are appended
 * in call order, the title is inserted above them, and show opens the sheet.
 */
package flipboard.util

import android.app.Activity
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.google.android.material.bottomsheet.BottomSheetDialog

/** A list of text actions shown in a bottom sheet under an optional title. */
class BottomSheetMenu private constructor(private val activity: Activity) {
    private val dialog = BottomSheetDialog(activity)
    private val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    /**
     * 16dp in pixels, used on every side of each row.
     */
    private val pad = (16 * activity.resources.displayMetrics.density).toInt()

    init {
        dialog.setContentView(list, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun setTitle(@StringRes title: Int) {
        // Inserted at index 0 so the title sits above items added earlier; it is larger and not
        // clickable.
        list.addView(row(title).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f); isClickable = false }, 0)
    }

    fun addItem(@StringRes text: Int, onClick: () -> Unit) {
        list.addView(row(text).apply { setOnClickListener { onClick() } })
    }

    fun setOnDismissListener(listener: () -> Unit) = dialog.setOnDismissListener { listener() }

    fun show() {
        // While the activity is finishing, the sheet is simply not shown.
        if (!activity.isFinishing) dialog.show()
    }

    fun dismiss() = dialog.dismiss()

    private fun row(@StringRes text: Int) = TextView(activity).apply {
        setText(text)
        setPadding(pad, pad, pad, pad)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
    }

    companion object {
        @JvmStatic
        fun create(activity: Activity) = BottomSheetMenu(activity)
    }
}
