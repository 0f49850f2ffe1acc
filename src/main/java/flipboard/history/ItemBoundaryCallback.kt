package flipboard.history

import androidx.paging.PagedList

/**
 * Keeps the last item reached when the paged list hit the end of its loaded data.
 */
class ItemBoundaryCallback : PagedList.BoundaryCallback<ViewHistoryItem>() {
    /**
     * Cache the last item loaded from the paged list
     */
    var item: ViewHistoryItem? = null
        private set

    override fun onItemAtEndLoaded(itemAtEnd: ViewHistoryItem) {
        item = itemAtEnd
    }
}
