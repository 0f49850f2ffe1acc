package flipboard.history

import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * DAO for viewing/modifying the `view_history` database table
 */
@Dao
interface ViewHistoryDao {

    /**
     * @param query The search term to match against
     * @return A [DataSource.Factory<Int, ViewHistoryItem>] instance that will return all view
     * history items in the database containing [query]
     */
    @Query("SELECT * FROM view_history WHERE title LIKE :query OR " +
        "publisher_name LIKE :query OR " +
        "domain_name LIKE :query OR " +
        "module_label LIKE :query " +
        "ORDER BY time_viewed DESC")
    /**
     * LIKE adds no wildcards; the caller must supply them, e.g. "%news%" for a substring match.
     * SQLite LIKE ignores ASCII case, and NULL columns never match.
     */
    fun searchItems(query: String): DataSource.Factory<Int, ViewHistoryItem>

    /**
     * @return A [DataSource.Factory<Int, ViewHistoryItem>] instance that will return all view
     * history items in the database
     */
    @Query("SELECT * FROM view_history ORDER BY time_viewed DESC")
    fun getAllItems(): DataSource.Factory<Int, ViewHistoryItem>

    /**
     * Inserts [item], replacing a stored row of the same id, and returns its row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertItem(item: ViewHistoryItem): Long
}
