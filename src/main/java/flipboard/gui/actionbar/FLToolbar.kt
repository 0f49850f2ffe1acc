package flipboard.gui.actionbar

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.Toolbar

/** The app toolbar; [setUp] gives it the up arrow, which the support action bar turns into navigate-up. */
class FLToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        Toolbar(context, attrs, androidx.appcompat.R.attr.toolbarStyle) {
    fun setUp() {
        setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        setNavigationContentDescription(androidx.appcompat.R.string.abc_action_bar_up_description)
    }
}
