/*
 * Events carry either a section with an enabled flag or an index to select.
 */
package flipboard.gui.board

import flipboard.service.Section

sealed class BoardEvent {
    class SectionSelected(val section: Section, val enabled: Boolean) : BoardEvent()
    class SelectIndex(val index: Int) : BoardEvent()
}
