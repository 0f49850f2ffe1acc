/*
 * Sets the field to a single line and asks the keyboard for a search action key.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatEditText

/** Single-line search field whose keyboard action is "search". */
class FLSearchEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {
    init {
        // Single-line, so Enter does not insert a newline.
        setSingleLine()
        imeOptions = EditorInfo.IME_ACTION_SEARCH
    }
}
