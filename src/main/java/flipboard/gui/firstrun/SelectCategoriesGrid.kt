package flipboard.gui.firstrun

import android.app.Activity
import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import flipboard.app.R
import flipboard.gui.FLStaticTextView
import flipboard.model.FirstRunSection

/** Look of the first-launch category tiles. */
object SelectCategoriesGrid {
    /** Marks [tile] as picked or not: brand colour and a check mark when picked. */
    @JvmStatic
    fun updateTileSelection(activity: Activity, tile: View, textView: FLStaticTextView?, section: FirstRunSection, isSelected: Boolean) {
        tile.isSelected = isSelected
        tile.setBackgroundColor(if (isSelected) ContextCompat.getColor(activity, R.color.brand_red) else Color.DKGRAY)
        textView?.text = if (isSelected) "✓ ${section.title}" else section.title
        tile.contentDescription = activity.getString(
                if (isSelected) R.string.first_launch_tile_selected else R.string.first_launch_tile_unselected, section.title)
    }
}
