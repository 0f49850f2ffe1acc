package flipboard.gui.board

import android.content.DialogInterface
import flipboard.activities.BaseActivity
import flipboard.io.FavoritesManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData

class FollowTopicClickListener(
        private val section: Section,
        private val activity: BaseActivity,
        private val navFrom: String
) : DialogInterface.OnClickListener {
    /**
     * Ignores which dialog and button fired. Adds the section as a favorite, then hands the result
     * to BoardActions with add_to_home and personalize usage data.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        val result = FavoritesManager.addFavorite(section, navFrom)
        BoardActions.handleFavoriteResult(result, activity, section,
                EventDataType.add_to_home,
                MethodEventData.personalize,
                navFrom, false)
    }
}
