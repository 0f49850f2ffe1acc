package flipboard.gui

import android.text.Editable
import android.text.TextWatcher

/** TextWatcher whose methods do nothing; override the ones needed. */
abstract class TextWatcherAdapter : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) {}
}
