package core.util.item

/** An item view told when it becomes the visible (active) page; returns whether it changed. */
interface ActivatableItem {
    fun setActive(active: Boolean): Boolean
}
