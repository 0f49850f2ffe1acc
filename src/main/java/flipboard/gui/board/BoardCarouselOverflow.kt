/*
 * Adds edit or customize entries to an OverflowMenu for a board carousel or a magazine carousel.
 * Each entry calls onSelect before it opens its sheet. For a board section the entry opens
 * BoardSheet. For any other section it hands off to CarouselOverflowAction, which opens the topic
 * customize flow. The magazine variant adds its edit entry only when the current user wrote the
 * magazine that the section's meta points to.
 */
package flipboard.gui.board

import flipboard.app.R
import core.util.Format
import flipboard.activities.BaseActivity
import flipboard.gui.OverflowMenu
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent.MethodEventData

fun OverflowMenu.addBoardCarouselOverflowOptions(
        flipboardActivity: BaseActivity,
        section: Section,
        navMethod: MethodEventData,
        navFrom: String,
        onSelect: () -> Unit

) {
    if (section.isBoard()) {
        addTextItem(
                Format.format(flipboardActivity.getString(R.string.edit_section_format), section.title)) {
            onSelect()
            BoardSheet.show(flipboardActivity, section,
                    navMethod, navFrom)
        }
    } else {
        addResourceItem(R.string.customize_topic) {
            CarouselOverflowAction(onSelect, flipboardActivity, section, navMethod, navFrom).invoke()
        }
    }
}

fun OverflowMenu.addMagazineCarouselOverflowOptions(
        flipboardActivity: BaseActivity,
        section: Section,
        navMethod: MethodEventData,
        navFrom: String,
        onSelect: () -> Unit
) {
    val magazineSection = FlipboardManager.instance
            .user.findMagazine(section.getMeta().magazineTarget)
    // When findMagazine returns null, no item is added and the menu is left unchanged.
    magazineSection?.run {
        // Inside run, author and this refer to the found magazine section, not to the section
        // parameter.
        if (FlipboardManager.instance.user.uid == author.userid) {
            val title =
                    Format.format(flipboardActivity.getString(R.string.edit_section_format),
                            section.title)
            addTextItem(title) {
                onSelect()
                MagazineSheet.show(flipboardActivity, section,
                        this,
                        navMethod, navFrom)
            }
        }
    }
}
