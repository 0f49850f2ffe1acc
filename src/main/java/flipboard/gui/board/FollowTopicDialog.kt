/*
 * Shows a confirmation dialog that asks whether to follow a topic section. The positive button
 * runs FollowTopicClickListener, which adds the favorite.
 */
package flipboard.gui.board

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.app.R
import flipboard.activities.BaseActivity
import flipboard.service.Section
import flipboard.util.StringUtil

object FollowTopicDialog {
    fun show(activity: BaseActivity, followedTopicSection: Section, navFrom: String) {
        MaterialAlertDialogBuilder(activity).apply {
            // A null section title stays null and is passed to both format strings unconverted.
            val title = followedTopicSection.title?.let(StringUtil::toDisplayText)
            setTitle(activity.getString(R.string.follow_topic_dialog_title, title))
            setMessage(activity.getString(R.string.follow_topic_dialog_message, title))
            setPositiveButton(R.string.follow_topic_dialog_confirm,
                    FollowTopicClickListener(followedTopicSection,
                            activity, navFrom))
            // A null listener means the cancel button only dismisses the dialog.
            setNegativeButton(R.string.cancel_button, null)
            show()
        }
    }
}
