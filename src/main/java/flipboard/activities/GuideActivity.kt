package flipboard.activities

import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import flipboard.app.R

/** The guide to the app's main actions, which home opens after first launch: one swipeable page per [GuidePage]. */
class GuideActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ViewPager(this).apply { id = R.id.view_pager; adapter = GuidePagerAdapter() })
    }

    override fun getPageName() = "guide"
}
