/*
 * Pager adapter that shows one GuideView per GuidePage constant, in declaration order, each filled
 * with that page's header, subhead and image.
 */
package flipboard.activities

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import flipboard.gui.GuideView

internal class GuidePagerAdapter : PagerAdapter() {
	override fun getCount() = GuidePage.values().size
	/**
	 * The page view itself is the key that instantiateItem returns, so an identity check matches
	 * them.
	 */
	override fun isViewFromObject(view: View, obj: Any) = view === obj

	override fun instantiateItem(container: ViewGroup, position: Int): Any {
		val guideView = GuideView(container.context)
		GuidePage.values()[position].let {
			guideView.headerTextView.setText(it.headerTextResId)
			guideView.subheadTextView.setText(it.subheadTextResId)
			guideView.imageView.setImageResource(it.imageDrawableResId)
		}
		container.addView(guideView)
		return guideView
	}

	override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
		container.removeView(obj as View)
	}

}
