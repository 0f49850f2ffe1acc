/*
 * Builds one reorder row entirely in code and sizes every child as a multiple of an 8dp unit. The
 * remove button, image, title, edit icon, personalize button and drag handle are added left to
 * right in that order. The views are public fields so the owner can bind data and attach listeners
 * to them.
 */
package flipboard.gui.board

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** One favorites row: remove/add button, image, title with personalize icon, personalize button, drag handle. */
class FavoritesReorderItemView(context: Context) : LinearLayout(context) {
    /**
     * Eight density-independent pixels in px: at density 2.0 this is 16, so each 5-unit button is
     * 80 px square.
     */
    private val unit = (8 * resources.displayMetrics.density).toInt()
    val removeButton = icon(android.R.drawable.ic_delete)
    val itemImageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    val titleTextView = TextView(context).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    val titleIconView = icon(android.R.drawable.ic_menu_edit)
    val personalizeButton = icon(android.R.drawable.ic_menu_manage)
    val reorderHandleView = icon(android.R.drawable.ic_menu_sort_by_size)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(unit, 0, unit, 0)
        addView(removeButton, LayoutParams(5 * unit, 5 * unit))
        addView(itemImageView, LayoutParams(6 * unit, 6 * unit).apply { marginStart = unit; marginEnd = unit })
        // Width 0 with weight 1 gives the title whatever width the fixed-size views leave over, so
        // a long title is cut with an ellipsis instead of pushing the drag handle off the row.
        addView(titleTextView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(titleIconView, LayoutParams(3 * unit, 3 * unit))
        addView(personalizeButton, LayoutParams(5 * unit, 5 * unit))
        addView(reorderHandleView, LayoutParams(5 * unit, 5 * unit))
    }

    /**
     * The property initializers above call this, so it reads nothing but the context.
     */
    private fun icon(res: Int) = ImageView(context).apply {
        setImageResource(res)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
    }
}
