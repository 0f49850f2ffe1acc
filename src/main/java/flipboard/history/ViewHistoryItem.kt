package flipboard.history

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One viewed item; [validItem] holds the item as JSON (see ValidItemParser). */
@Entity(tableName = "view_history", indices = [Index(name = "type_index", value = ["item_type"])])
data class ViewHistoryItem(
        @PrimaryKey val id: String,
        @ColumnInfo(name = "valid_item") val validItem: String,
        @ColumnInfo(name = "time_viewed") val timeViewed: Long,
        @ColumnInfo(name = "title") val title: String?,
        @ColumnInfo(name = "publisher_name") val publisherName: String?,
        @ColumnInfo(name = "domain_name") val domainName: String?,
        @ColumnInfo(name = "item_type") val itemType: String,
        @ColumnInfo(name = "module_label") val moduleLabel: String?
)
