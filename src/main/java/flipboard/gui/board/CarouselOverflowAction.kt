/*
 * A callable that runs onSelect and then opens TopicCustomizeSheet. The sheet's Boolean result
 * goes to CarouselOverflowConfirmCallback, which reads this action's fields.
 */
package flipboard.gui.board

import flipboard.activities.BaseActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent.MethodEventData

class CarouselOverflowAction(
        val onSelect: () -> Unit,
        val activity: BaseActivity,
        val section: Section,
        val navMethod: MethodEventData,
        val navFrom: String
) : () -> Unit {
    override fun invoke() {
        onSelect()
        TopicCustomizeSheet.show(activity, section,
                navMethod, navFrom) { CarouselOverflowConfirmCallback(this).invoke(it) }
    }
}
