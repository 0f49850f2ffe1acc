/*
 * Builds one vertical, centered guide page that stacks an image, a 22sp header and a 16sp subhead.
 * Padding is 24dp on every side, converted to pixels by screen density, and callers fill the three
 * public views directly.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** One guide page: an image over a header and a subhead. */
class GuideView(context: Context) : LinearLayout(context) {
    val imageView = ImageView(context)
    val headerTextView = TextView(context).apply { textSize = 22f; gravity = Gravity.CENTER }
    val subheadTextView = TextView(context).apply { textSize = 16f; gravity = Gravity.CENTER }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val pad = (24 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        addView(imageView)
        addView(headerTextView)
        addView(subheadTextView)
    }
}
