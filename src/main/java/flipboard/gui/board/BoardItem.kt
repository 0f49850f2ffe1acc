/*
 * List entries hold a view type that can be changed: a creator entry, or a section entry with
 * optional state. toString gives labels for logging.
 */
package flipboard.gui.board

import flipboard.service.Section

sealed class BoardItem(var type: Int) {
    class CreatorItem(type: Int) : BoardItem(type) {
        override fun toString(): String {
            return "CREATOR"
        }
    }

    class SectionItem(type: Int, val section: Section) : BoardItem(type) {
        var state: SectionItemState? = null

        override fun toString(): String {
            return section.title + " : " + section.getRemoteId()
        }
    }
}
