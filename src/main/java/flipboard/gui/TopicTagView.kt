/*
 * Draws a one-line text pill with a rounded gray outline. Overriding setSelected repaints it: dark
 * gray fill with white text when selected, transparent fill with dark gray text otherwise.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/** A rounded topic tag; filled while selected. */
class TopicTagView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private val shape = GradientDrawable().apply {
        cornerRadius = 16 * resources.displayMetrics.density
        // Stroke is 1dp in pixels, kept at least 1 so that a density below 1 still shows an
        // outline.
        setStroke((resources.displayMetrics.density).toInt().coerceAtLeast(1), Color.GRAY)
    }

    init {
        val pad = (12 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad / 2, pad, pad / 2)
        gravity = Gravity.CENTER
        maxLines = 1
        background = shape
        // Sets the unselected colors once the shape exists.
        updateColors()
    }

    fun setTopicText(text: String?) {
        this.text = text
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        updateColors()
    }

    private fun updateColors() {
        // Called from the super constructor before shape exists.
        @Suppress("SENSELESS_COMPARISON") if (shape == null) return
        shape.setColor(if (isSelected) Color.DKGRAY else Color.TRANSPARENT)
        setTextColor(if (isSelected) Color.WHITE else Color.DKGRAY)
    }
}
