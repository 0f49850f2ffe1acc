/*
 * Drives drag-to-reorder for an ItemTouchHelper. getMovementFlags allows dragging only along the
 * layout's axis and returns no flags for rows the listener marks as fixed; swiping is off. During
 * a drag, onMove keeps the first source position and the latest target and forwards each step.
 * clearView reports at most one drop and then resets all state. Every selection-state change is
 * also passed on to the listener.
 */
package flipboard.gui.recyclerview

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag-to-reorder along the layout manager's axis. Rows move while dragged (onItemMove); when
 * the drag ends, onItemDropped gets the start and end positions. Long press starts a drag only
 * when [longPressDragEnabled].
 */
class DragReorderCallback(
    private val listener: Listener,
    private val layoutManager: LinearLayoutManager,
    private val longPressDragEnabled: Boolean
) : ItemTouchHelper.Callback() {

    interface Listener {
        fun onItemDropped(fromPosition: Int, fromHolder: RecyclerView.ViewHolder?, toPosition: Int, toHolder: RecyclerView.ViewHolder?)
        fun onItemMove(viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder)
        fun isItemDraggable(vh: RecyclerView.ViewHolder): Boolean
        fun onSelectedChanged(actionState: Int)
    }

    /**
     * NO_POSITION means no move has been recorded in the current drag.
     */
    private var dragFrom = RecyclerView.NO_POSITION
    private var dragTo = RecyclerView.NO_POSITION
    private var dragged: RecyclerView.ViewHolder? = null
    private var target: RecyclerView.ViewHolder? = null

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Returning 0 flags means ItemTouchHelper never starts a drag on this row.
        if (!listener.isItemDraggable(viewHolder)) return 0
        val dragFlags = if (layoutManager.orientation == RecyclerView.VERTICAL) ItemTouchHelper.UP or ItemTouchHelper.DOWN
        else ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        return makeMovementFlags(dragFlags, 0)
    }

    // Only a neighbouring draggable row: fixed rows (headers, pinned rows) never shift during a drag.
    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) =
        listener.isItemDraggable(target) && Math.abs(target.adapterPosition - current.adapterPosition) == 1

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Only the first move sets dragFrom, so dragging a row 2→3→4 leaves dragFrom at 2 and
        // dragTo at 4.
        if (dragFrom == RecyclerView.NO_POSITION) dragFrom = viewHolder.adapterPosition
        dragTo = target.adapterPosition
        this.target = target
        listener.onItemMove(viewHolder, target)
        // Returning true makes ItemTouchHelper treat the row as having moved to the target.
        return true
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        // The holder is kept only when a drag starts; the idle state at the end leaves it set for
        // clearView.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) dragged = viewHolder
        listener.onSelectedChanged(actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // A row dragged 2→3→2 ends with from equal to to, so no drop is reported.
        if (dragFrom != RecyclerView.NO_POSITION && dragTo != RecyclerView.NO_POSITION && dragFrom != dragTo) {
            listener.onItemDropped(dragFrom, dragged, dragTo, target)
        }
        // Cleared after every drag so that the next drag records its own start.
        dragFrom = RecyclerView.NO_POSITION
        dragTo = RecyclerView.NO_POSITION
        dragged = null
        target = null
    }

    override fun isLongPressDragEnabled() = longPressDragEnabled

    /**
     * With swiping off, onSwiped is never reached.
     */
    override fun isItemViewSwipeEnabled() = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
}
