/*
 * A preference category that, in compact mode, removes the margins of its row when it has no
 * title. A blank compact category then takes no extra space between sections.
 */
package flipboard.preference

import android.content.Context
import android.view.ViewGroup
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

class FLPreferenceCategory(context: Context) : PreferenceCategory(context) {
    private var collapsed: Boolean = false

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // A titled compact category keeps its margins. The mode takes effect at the next bind, not
        // at the call to setCompact.
        if (collapsed) {
            val title = getTitle()
            if (title.isNullOrBlank()) {
                val view = holder.itemView
                // The cast needs the list to give the row margin layout params.
                val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.setMargins(0, 0, 0, 0)
                view.layoutParams = layoutParams
            }
        }
    }

    fun setCompact(compact: Boolean) {
        collapsed = compact
    }
}
