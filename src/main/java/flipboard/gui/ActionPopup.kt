/*
 * Collects titled actions into a PopupMenu and runs the action whose item is clicked.
 */
package flipboard.gui

import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.widget.PopupMenu
import flipboard.activities.BaseActivity

/** A popup of text actions anchored to a view. */
class ActionPopup(private val activity: BaseActivity, anchor: View) {
    private val popup = PopupMenu(activity, anchor)
    private val actions = ArrayList<() -> Unit>()

    fun addActionResource(@StringRes title: Int, action: () -> Unit) = addAction(activity.getString(title), action)

    fun addAction(title: String, action: () -> Unit) {
        // The item id and order are the action's index in actions, which the click listener uses
        // to look the action up.
        popup.menu.add(0, actions.size, actions.size, title)
        actions.add(action)
    }

    fun show() {
        popup.setOnMenuItemClickListener { item ->
            actions[item.itemId]()
            true
        }
        popup.show()
    }
}
