/*
 * A pager whose position 0 is a cover page; each later page holds up to 12 category tiles from the
 * config's sections. Pages are built in code when instantiated, and the tile state is read from
 * FlipboardManager.selectedSections at that moment. Next buttons on live pages are kept in
 * nextButtons so that setNextEnabled reaches them, and destroyItem drops them again. Pages built
 * later start from the stored nextEnabled. All clicks go to the listeners passed in.
 */
package flipboard.gui.firstrun

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import flipboard.app.R
import flipboard.gui.FLStaticTextView
import flipboard.model.ConfigFirstLaunch
import flipboard.service.FlipboardManager

/**
 * First-launch pages: the cover (get started, sign in), then pages of category tiles. Each tile
 * carries its FirstRunSection as tag; Next on a category page is enabled through [setNextEnabled].
 */
class FirstRunAdapter(
        private val activity: Activity,
        config: ConfigFirstLaunch,
        private val signUpListener: View.OnClickListener,
        private val getStartedListener: View.OnClickListener,
        private val tileListener: View.OnClickListener,
        private val dismissListener: View.OnClickListener
) : PagerAdapter() {
    /**
     * With 30 sections this gives pages of 12, 12 and 6, so getCount is 4. With a null or empty
     * list there are no category pages and the count is 1.
     */
    private val pages = config.SectionsToChooseFrom.orEmpty().chunked(TILES_PER_PAGE)
    private val nextButtons = ArrayList<Button>()
    /**
     * Stored so that pages built after the call start in the current state.
     */
    private var nextEnabled = false
    private val pad = (16 * activity.resources.displayMetrics.density).toInt()

    fun setNextEnabled(enabled: Boolean) {
        nextEnabled = enabled
        nextButtons.forEach { it.isEnabled = enabled }
    }

    /**
     * The extra 1 is the cover at position 0.
     */
    override fun getCount() = 1 + pages.size

    /**
     * instantiateItem returns the page view itself as its key, so an identity check is enough.
     */
    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Category pages are shifted by one because the cover takes position 0.
        val page = if (position == 0) coverPage(container) else categoryPage(position - 1)
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
        // The cover page has no Next button, so the lookup returns null there and removing null
        // changes nothing.
        nextButtons.remove(obj.findViewById(R.id.first_launch_next))
    }

    private fun coverPage(container: ViewGroup): View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(pad, pad, pad, pad)
        addView(TextView(activity).apply { setText(R.string.first_launch_cover_title); textSize = 28f; setTextColor(Color.WHITE); gravity = Gravity.CENTER })
        addView(Button(activity).apply {
            id = R.id.first_launch_get_started
            setText(R.string.first_launch_get_started)
            setOnClickListener {
                // After the dismiss listener runs, the pager moves to the first category page, but
                // only when the container is a ViewPager.
                dismissListener.onClick(it)
                (container as? androidx.viewpager.widget.ViewPager)?.setCurrentItem(1, true)
            }
        })
        addView(Button(activity).apply {
            id = R.id.first_launch_sign_in
            setText(R.string.first_launch_sign_in)
            setOnClickListener(signUpListener)
        })
    }

    private fun categoryPage(index: Int): View {
        // Selection is read once, when the page is built.
        val selected = FlipboardManager.instance.selectedSections
        val grid = GridLayout(activity).apply { columnCount = 2 }
        pages[index].forEach { section ->
            val text = FLStaticTextView(activity).apply {
                id = R.id.tile_text
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                setPadding(pad, pad, pad, pad)
            }
            val tile = LinearLayout(activity).apply {
                // The tag lets tileListener find the section from the clicked view.
                tag = section
                addView(text, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                setOnClickListener(tileListener)
            }
            SelectCategoriesGrid.updateTileSelection(activity, tile, text, section, section in selected)
            // Width 0 with weight 1 in both specs splits the two columns evenly.
            grid.addView(tile, GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply {
                width = 0
                setMargins(pad / 4, pad / 4, pad / 4, pad / 4)
            })
        }
        // Each category page gets its own Next button, and all of them share getStartedListener.
        val next = Button(activity).apply {
            id = R.id.first_launch_next
            setText(R.string.first_launch_next)
            isEnabled = nextEnabled
            setOnClickListener(getStartedListener)
        }
        nextButtons.add(next)
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(TextView(activity).apply { setText(R.string.first_launch_pick_title); textSize = 20f; setTextColor(Color.WHITE) })
            // Height 0 with weight 1 lets the scroll area take the remaining height, which keeps
            // Next at the bottom.
            addView(ScrollView(activity).apply { addView(grid) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(next)
        }
    }

    private companion object {
        const val TILES_PER_PAGE = 12
    }
}
