/*
 * Wraps a PopupMenu whose item ids are indexes into a list of actions, so the click listener finds
 * an item's action by its id.
 */
package flipboard.gui

import android.content.Context
import android.view.View
import android.widget.PopupMenu
import androidx.annotation.StringRes

/** Popup menu anchored to a view; each item runs its action when picked. */
class OverflowMenu(private val context: Context, anchor: View) {
    private val popup = PopupMenu(context, anchor)
    private val actions = mutableListOf<() -> Unit>()

    init {
        popup.setOnMenuItemClickListener { item ->
            actions[item.itemId].invoke()
            true
        }
    }

    fun addTextItem(text: CharSequence, action: () -> Unit) {
        // Both id and order are the action's future index, so items show in the order they were
        // added.
        popup.menu.add(0, actions.size, actions.size, text)
        actions.add(action)
    }

    fun addResourceItem(@StringRes textRes: Int, action: () -> Unit) = addTextItem(context.getText(textRes), action)

    fun show() = popup.show()
}
