package flipboard.gui.board

/** Whether a board's section row is switched on. */
enum class SectionItemState { ENABLED, DISABLED }
