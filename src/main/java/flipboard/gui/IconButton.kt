package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat

/**
 * A text button that can show a loading state: the label is replaced by the loading text and the
 * button stops taking clicks (isClickable is false) until [hideLoading].
 */
class IconButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private var labelBeforeLoading: CharSequence? = null

    init {
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
    }

    private val isLoading get() = labelBeforeLoading != null

    fun showLoading(loadingText: String?) {
        if (!isLoading) labelBeforeLoading = text
        text = loadingText ?: "…"
        isClickable = false
    }

    fun hideLoading() {
        labelBeforeLoading?.let { text = it }
        labelBeforeLoading = null
        isClickable = true
    }

    fun setBackgroundTintColor(color: Int) = ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
}
