/*
 * Takes the customize sheet's Boolean result and shows FollowTopicDialog only when it is true. A
 * false result does nothing.
 */
package flipboard.gui.board

class CarouselOverflowConfirmCallback(private val action: CarouselOverflowAction) : (Boolean) -> Unit {
    override fun invoke(isFollowingTopic: Boolean) {
        if (isFollowingTopic) {
            FollowTopicDialog.show(action.activity, action.section, action.navFrom)
        }
    }
}
