package flipboard.gui.tabs

import androidx.annotation.DrawableRes
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/** Fragment pager whose tabs show an icon per page (0 for none). */
abstract class IconTabPagerAdapter(fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    @DrawableRes
    abstract fun getTabIcon(position: Int): Int
}
