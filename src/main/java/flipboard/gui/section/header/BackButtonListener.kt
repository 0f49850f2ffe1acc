/*
 * Forwards a click to the back-press handling of the activity that hosts the given header.
 */
package flipboard.gui.section.header

import android.view.View
import flipboard.util.getActivity

internal class BackButtonListener(private val header: TopicHeaderView) : View.OnClickListener {
    override fun onClick(view: View) {
        header.getActivity().onBackPressed()
    }
}
