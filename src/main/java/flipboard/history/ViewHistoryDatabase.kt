package flipboard.history

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.AccountService
import flipboard.service.FlipboardManager

/**
 * Database definition for the `view_history` room database.
 */
@Database(entities = [ViewHistoryItem::class], version = 3)
abstract class ViewHistoryDatabase : RoomDatabase() {

    companion object {

        /**
         * The SQL trigger that will clear all but the most recently-viewed items
         * upon insertion to the table, keeping at most the configured history item count.
         */
        private val TRIGGER_SQL get() =
            """
            CREATE TRIGGER IF NOT EXISTS trim_view_history_table AFTER INSERT ON view_history
            BEGIN
            DELETE FROM view_history WHERE id NOT IN (SELECT id FROM view_history ORDER BY time_viewed DESC LIMIT ${AccountService.config.historyMaxItemCount});
            END;
        """.trimIndent()

        /**
         * A plain query with no bind arguments, used to scan rows during migrations.
         */
        private val ALL_ITEMS_QUERY = object : SupportSQLiteQuery {
            override fun getSql(): String {
                return "SELECT * FROM view_history"
            }

            override fun bindTo(statement: SupportSQLiteProgram?) {
                // no op
            }

            override fun getArgCount(): Int = 0
        }

        private val TRIGGER_CALLBACK = object : RoomDatabase.Callback() {
            override fun onOpen(db: SupportSQLiteDatabase) {
                super.onOpen(db)
                // Recreate the trim trigger every time the database is opened.
                db.execSQL("DROP TRIGGER IF EXISTS trim_view_history_table")
                // TRIGGER_SQL embeds historyMaxItemCount as it is at this open, so the stored
                // trigger uses the current limit. With a limit of 100, the 101st insert deletes the
                // oldest row by time_viewed.
                db.execSQL(TRIGGER_SQL)
            }
        }

        /**
         * Migration adding `title`, `publisher_name`, `domain_name` and `item_type` columns
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.beginTransaction()
                database.execSQL("ALTER TABLE view_history ADD COLUMN title TEXT DEFAULT(null)")
                database.execSQL("ALTER TABLE view_history ADD COLUMN publisher_name TEXT DEFAULT(null)")
                database.execSQL("ALTER TABLE view_history ADD COLUMN domain_name TEXT DEFAULT(null)")
                // NOT NULL needs a default for existing rows; '' stays until the backfill below
                // overwrites it.
                database.execSQL("ALTER TABLE view_history ADD COLUMN item_type TEXT NOT NULL DEFAULT ''")
                database.execSQL("CREATE INDEX type_index ON view_history(item_type)")
                database.setTransactionSuccessful()
                // Schema changes are committed first; updateAllRows then runs its own transaction
                // over the new columns.
                database.endTransaction()

                updateAllRows(database) { values, item ->
                    // fill in the added columns from the stored item
                    values.put("title", ViewHistoryDependencies.title(item))
                    values.put("publisher_name", ViewHistoryDependencies.publisherName(item))
                    values.put("domain_name", item.sourceDomain)
                    values.put("item_type", item.type)
                }
            }
        }

        /**
         * Migration that fills in `publisher_name` for existing rows
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Rows are re-read so publisher_name is recomputed with the current
                // ViewHistoryDependencies.publisherName.
                updateAllRows(database) { values, item ->
                    values.put("publisher_name", ViewHistoryDependencies.publisherName(item))
                }
            }
        }

        /**
         * Lazy-loaded [ViewHistoryDatabase] instance
         */
        private val databaseLazy = lazy {
            // The application context keeps the singleton from holding an activity.
            val context = FlipboardManager.instance.appContext
            val builder = Room.databaseBuilder(
                context, ViewHistoryDatabase::class.java, "view_history_database")
            builder.addCallback(TRIGGER_CALLBACK)
            // A version 1 database runs MIGRATION_1_2 then MIGRATION_2_3.
            builder.addMigrations(MIGRATION_1_2)
            builder.addMigrations(MIGRATION_2_3)

            builder.build()
        }

        /**
         * The database is built on first access, and only once per process.
         */
        val instance by databaseLazy

        /**
         * Runs [update] for every row of `view_history` and writes the filled-in values back.
         */
        private fun updateAllRows(
            database: SupportSQLiteDatabase,
            update: (values: ContentValues, item: ValidItem<FeedItem>) -> Unit) {

            val values = ContentValues()
            // The cursor is opened before the transaction starts and closed before it commits.
            val allItems = database.query(ALL_ITEMS_QUERY)
            database.beginTransaction()
            val parser = ValidItemParser()
            if (allItems.moveToFirst()) {
                do {
                    val validItemColumn = allItems.getColumnIndex("valid_item")
                    val validItemValue = allItems.getString(validItemColumn)
                    // Each row's stored valid_item is parsed so the update lambda can derive
                    // column values from it.
                    val validItem = parser.parse(validItemValue)

                    val idColumn = allItems.getColumnIndex("id")
                    val idValue = allItems.getString(idColumn)

                    // The same ContentValues is reused for every row, so it is cleared to stop one
                    // row's values carrying into the next.
                    values.clear()
                    update(values, validItem)

                    // CONFLICT_IGNORE skips a row whose update violates a constraint instead of
                    // failing the migration.
                    database.update("view_history", SQLiteDatabase.CONFLICT_IGNORE, values, "id=?", arrayOf(idValue))
                } while (allItems.moveToNext())
            }
            allItems.close()
            database.setTransactionSuccessful()
            database.endTransaction()
        }

    }

    abstract fun getViewHistoryDao(): ViewHistoryDao
}
