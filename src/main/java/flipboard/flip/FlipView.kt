/*
 * Stacks a ViewPager over a LinearLayout of edge views inside a FrameLayout, so the edges are
 * drawn beneath the pages. The pager's scroll states are mapped to FlipState and passed to each
 * registered listener. setAdapter, flipTo and currentPageIndex work directly on the pager.
 */
package flipboard.flip

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * Pages of an adapter, flipped one at a time with a swipe. The start and end views sit behind the
 * pages and show while the first or last page is dragged past the edge.
 */
class FlipView(context: Context) : FrameLayout(context) {
    enum class Orientation { HORIZONTAL, VERTICAL }
    enum class FlipState { IDLE, DRAGGING, SETTLING }

    /**
     * Holds the start view in slot 0 and the end view in slot 1; it is added before the pager, so
     * it lies behind it.
     */
    private val edges = LinearLayout(context)
    private val pager = ViewPager(context).apply { id = View.generateViewId() }
    private val stateListeners = ArrayList<(FlipState) -> Unit>()

    init {
        addView(edges, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                // Any pager state other than dragging or settling counts as IDLE.
                val flipState = when (state) {
                    ViewPager.SCROLL_STATE_DRAGGING -> FlipState.DRAGGING
                    ViewPager.SCROLL_STATE_SETTLING -> FlipState.SETTLING
                    else -> FlipState.IDLE
                }
                // Loops over a copy, so a listener that registers another listener during dispatch
                // does not disturb the loop.
                stateListeners.toList().forEach { it(flipState) }
            }
        })
    }

    val currentPageIndex: Int get() = pager.currentItem

    /** Pages are laid out side by side; only horizontal flipping is supported. */
    fun setOrientation(orientation: Orientation) {
        // Only the edge strip changes direction; the pager keeps paging as it does.
        edges.orientation = if (orientation == Orientation.HORIZONTAL) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
    }

    fun setStartView(view: View, params: ViewGroup.LayoutParams?) = setEdge(0, view, params)

    fun setEndView(view: View, params: ViewGroup.LayoutParams?) = setEdge(1, view, params)

    private fun setEdge(slot: Int, view: View, params: ViewGroup.LayoutParams?) {
        // Fills missing slots with empty, equally weighted placeholders so the slot indexes stay
        // fixed. Setting the end view first adds two placeholders, then replaces the one at index
        // 1.
        while (edges.childCount <= slot) edges.addView(View(context), LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        edges.removeViewAt(slot)
        // Without params the edge gets an equal share of the strip, like a placeholder.
        edges.addView(view, slot, params?.let { LinearLayout.LayoutParams(it) } ?: LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
    }

    fun addFlipStateListener(listener: (FlipState) -> Unit) {
        stateListeners.add(listener)
    }

    fun setAdapter(adapter: PagerAdapter) {
        pager.adapter = adapter
    }

    fun flipTo(index: Int, animate: Boolean) {
        pager.setCurrentItem(index, animate)
    }
}
