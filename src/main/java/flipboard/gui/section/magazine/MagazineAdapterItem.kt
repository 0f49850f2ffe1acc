package flipboard.gui.section.magazine

import flipboard.model.Magazine

/** A row of [MagazineAdapter]. */
sealed class MagazineAdapterItem {
    class MagazineItem(val magazine: Magazine) : MagazineAdapterItem()
}
