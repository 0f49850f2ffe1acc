/*
 * Fragment that hosts a single BoardView and, each time it becomes visible, tells the board which
 * group to target and where the navigation came from, defaulting to "simple_content_guide".
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.gui.board.BoardView

class ContentGuideFragment : BaseFragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment keeps no view after it is
     * destroyed; a visibility change with no view does nothing.
     */
    private var boardView: BoardView? = null

    override fun onVisibilityChanged(isResuming: Boolean) {
        super.onVisibilityChanged(isResuming)
        boardView?.let { view ->
            val fromUsageMetric = arguments?.getString("flipboard_nav_from")
                    ?: "simple_content_guide"
            view.onPageVisible(arguments?.getString("extra_content_guide_target_group_id"), fromUsageMetric)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): BoardView {
        val contentView = BoardView(inflater.context)
        boardView = contentView
        return contentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        boardView = null
    }
}
