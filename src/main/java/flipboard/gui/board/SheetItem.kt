package flipboard.gui.board

import androidx.annotation.StringRes
import flipboard.service.Section

/** A row of the favorites reorder sheet. */
sealed class SheetItem {
    class SectionItem(val section: Section, val enabled: Boolean) : SheetItem()
    class HeaderItem(@StringRes val titleRes: Int) : SheetItem()
}
