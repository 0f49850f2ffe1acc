/*
 * A horizontal bar holding a single overflow button. setItem binds the section and item. A click
 * opens SectionItemActions anchored on the button, with flip, share and save all shown. The click
 * does nothing when the view is not hosted by a FlipboardActivity or has not been bound.
 * setInverted only changes the icon tint.
 */
package flipboard.gui.section

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Action row under a feed item. Component 0 is the actions button, which opens the item's
 * flip/share/save menu unless the owner sets its own click listener.
 */
class ItemActionBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val actionsButton = ImageView(context).apply {
        setImageResource(R.drawable.ic_overflow)
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
    }
    private var section: Section? = null
    private var item: FeedItem? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        addView(actionsButton)
        actionsButton.setOnClickListener { showActions() }
        // Starts with the dark gray tint meant for light backgrounds.
        setInverted(false)
    }

    /**
     * Only component 0 maps to a view; every other value gives null.
     */
    fun getComponentView(component: Int): View? = if (component == 0) actionsButton else null

    fun setItem(section: Section, item: FeedItem) {
        this.section = section
        this.item = item
    }

    /** Inverted bars sit on dark content and use light icons. */
    fun setInverted(inverted: Boolean) {
        actionsButton.imageTintList = ColorStateList.valueOf(if (inverted) Color.WHITE else Color.DKGRAY)
    }

    private fun showActions() {
        // The context must itself be a FlipboardActivity; with a wrapped context the click does
        // nothing.
        val activity = context as? FlipboardActivity ?: return
        val boundItem = item ?: return
        val boundSection = section ?: return
        // The menu is anchored to the button, and all three actions are turned on.
        SectionItemActions.showItemActions(activity, actionsButton, boundItem, boundSection, showFlip = true, showShare = true, showSave = true)
    }
}
