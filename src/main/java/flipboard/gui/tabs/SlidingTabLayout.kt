/*
 * Draws a horizontally scrollable strip of equal-width tabs, one per adapter page, and keeps it in
 * step with a ViewPager both ways: a tab tap sets the pager's current item, and the pager's
 * page-selected callback calls select, which highlights that tab and scrolls it to the centre.
 */
package flipboard.gui.tabs

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager

/** Row of tabs under a ViewPager: tapping a tab shows its page, and the page shown marks its tab. */
class SlidingTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : HorizontalScrollView(context, attrs) {
    private val strip = LinearLayout(context)

    init {
        // Fill viewport lets the weighted tabs stretch across the whole width when they fit.
        isFillViewport = true
        isHorizontalScrollBarEnabled = false
        addView(strip, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Builds one tab per page (its title under its icon, if any) and selects [position]. */
    fun setupWithViewPager(position: Int, pager: ViewPager, adapter: IconTabPagerAdapter) {
        strip.removeAllViews()
        val pad = (12 * resources.displayMetrics.density).toInt()
        for (i in 0 until adapter.count) {
            val tab = TextView(context).apply { text = adapter.getPageTitle(i); gravity = Gravity.CENTER }
            // The icon goes in the top slot, above the title; an id of 0 sets no drawable.
            tab.setCompoundDrawablesWithIntrinsicBounds(0, adapter.getTabIcon(i), 0, 0)
            tab.setPadding(pad, pad, pad, pad)
            tab.setOnClickListener { pager.currentItem = i }
            strip.addView(tab, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(selected: Int) = select(selected)
        })
        // select is also called directly because setting currentItem to the page already shown
        // fires no selection callback.
        pager.currentItem = position
        select(position)
    }

    private fun select(position: Int) {
        for (i in 0 until strip.childCount) {
            val tab = strip.getChildAt(i)
            tab.isSelected = i == position
            tab.alpha = if (i == position) 1f else 0.5f
        }
        // Centres the tab: left 300 and width 100 in a 500 px view scroll to 300 - 200 = 100. A
        // position with no tab gives a null child and no scroll.
        strip.getChildAt(position)?.let { smoothScrollTo(it.left - (width - it.width) / 2, 0) }
    }
}
