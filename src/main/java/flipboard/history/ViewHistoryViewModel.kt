package flipboard.history

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import flipboard.activities.FlipboardViewModel

/** The history list, all items or those matching the search text, newest first. */
class ViewHistoryViewModel : FlipboardViewModel() {
    val boundaryCallback = ItemBoundaryCallback()
    private val query = MutableLiveData<String?>(null)

    val items: LiveData<PagedList<ViewHistoryItem>> = Transformations.switchMap(query) { text ->
        val dao = ViewHistoryDatabase.instance.getViewHistoryDao()
        val factory = if (text.isNullOrBlank()) dao.getAllItems() else dao.searchItems("%$text%")
        LivePagedListBuilder(factory, 20).setBoundaryCallback(boundaryCallback).build()
    }

    /** Null or blank shows every item. */
    fun search(text: String?) {
        query.value = text
    }

    /** Runs the current query again. */
    fun reload() {
        query.value = query.value
    }
}
