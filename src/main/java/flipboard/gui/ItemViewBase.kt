package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/** ViewGroup base for feed items that measure and place their children by hand. */
abstract class ItemViewBase(context: Context) : ViewGroup(context) {

    /** Measures a visible child against this view's specs, minus its margins. */
    fun measureChildView(child: View, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (child.visibility == View.GONE) return
        if (child.layoutParams is MarginLayoutParams) {
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
        } else {
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
        }
    }

    companion object {
        /** Places [child] with its top edge at [top] between [left] and [right]; returns the height used. */
        @JvmStatic
        fun layoutFromTop(child: View, top: Int, left: Int, right: Int, gravity: Int): Int {
            if (child.visibility == View.GONE) return 0
            val lp = child.layoutParams as? ViewGroup.MarginLayoutParams
            val y = top + (lp?.topMargin ?: 0)
            val x = horizontalPosition(child, left, right, gravity)
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            return childHeight(child)
        }

        /** Places [child] with its bottom edge at [bottom] between [left] and [right]; returns the height used. */
        @JvmStatic
        fun layoutFromBottom(child: View, bottom: Int, left: Int, right: Int, gravity: Int): Int {
            if (child.visibility == View.GONE) return 0
            val lp = child.layoutParams as? ViewGroup.MarginLayoutParams
            val y = bottom - (lp?.bottomMargin ?: 0) - child.measuredHeight
            val x = horizontalPosition(child, left, right, gravity)
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            return childHeight(child)
        }

        /** Measured height plus vertical margins; 0 when GONE. */
        @JvmStatic
        fun childHeight(child: View): Int {
            if (child.visibility == View.GONE) return 0
            val lp = child.layoutParams as? ViewGroup.MarginLayoutParams
            return child.measuredHeight + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
        }

        /** Measured width plus horizontal margins; 0 when GONE. */
        @JvmStatic
        fun childWidth(child: View): Int {
            if (child.visibility == View.GONE) return 0
            val lp = child.layoutParams as? ViewGroup.MarginLayoutParams
            return child.measuredWidth + (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0)
        }

        private fun horizontalPosition(child: View, left: Int, right: Int, gravity: Int): Int {
            val lp = child.layoutParams as? ViewGroup.MarginLayoutParams
            val leftMargin = lp?.leftMargin ?: 0
            val rightMargin = lp?.rightMargin ?: 0
            return when (Gravity.getAbsoluteGravity(gravity, child.layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.RIGHT -> right - rightMargin - child.measuredWidth
                Gravity.CENTER_HORIZONTAL -> left + (right - left - child.measuredWidth) / 2
                else -> left + leftMargin
            }
        }
    }
}
