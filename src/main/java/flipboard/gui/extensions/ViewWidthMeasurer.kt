package flipboard.gui.extensions

import android.view.View

object ViewWidthMeasurer {
    /** The width from the view's last measure pass. */
    @JvmStatic
    fun measuredWidth(view: View): Int = view.measuredWidth
}
