/*
 * Tests the view-history store and screen under Robolectric. Opening items through ItemNavigator
 * records rows, which ViewHistoryActivity lists newest first in a paged adapter and filters
 * through its search bar. Direct DAO inserts check trimming to the configured count, and a
 * hand-built version-1 SQLite file checks that the migrations fill the newer columns. setUp
 * empties the process-wide ViewHistoryDatabase.instance before every test. The helpers open extra
 * databases with the same callback and migrations as that instance, read ids through raw SQL
 * ordered by time_viewed, and search view trees by type.
 */
package flipboard.history

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.paging.PagedListAdapter
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import flipboard.activities.BaseActivity
import flipboard.app.R
import flipboard.app.TestServer
import flipboard.app.waitFor
import flipboard.model.FeedItem
import flipboard.service.AccountService
import flipboard.service.FlipboardManager
import flipboard.util.ItemNavigator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** View history: opened items are recorded and listed newest first, search filters, the store trims and migrates. */
@RunWith(RobolectricTestRunner::class)
class ViewHistoryTest {
    /**
     * Created with each test instance, so every test gets its own started server; stop() shuts it
     * down after the test.
     */
    private val server = TestServer.start()
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Marks first launch as done on the shared manager before any test body runs.
        FlipboardManager.instance.completeFirstLaunch()
        // The store is process-wide: start each test from an empty table.
        bg { ViewHistoryDatabase.instance.clearAllTables() }
    }

    @After
    fun stop() = server.stop()

    @Test
    fun openedItemsAreListedNewestFirstAndSearchFilters() {
        BaseActivity.HISTORY_ENABLED = true // set when the home screen starts
        // A bare Activity is enough to host ItemNavigator.openItem and to launch the history
        // screen.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Only the second title contains the search word used below.
        val titles = listOf("Moon landing anniversary", "Keyboard layouts explained", "Rain all week")
        // The first item is read again last: it moves to the top.
        listOf(0, 1, 2, 0).forEach { i ->
            val json = """{"id":"h$i","type":"post","title":"${titles[i]}","sourceURL":"https://news$i.example.com/a","authorDisplayName":"Desk $i"}"""
            // Each item is parsed from JSON with Gson, with id hN matching title index N so the
            // order check below can use ids.
            ItemNavigator.openItem(host, Gson().fromJson(json, FeedItem::class.java), "test")
            // Idling the main looper runs the work the open posted. The short sleep makes it less
            // likely that two opens share a viewing time, which keeps the newest-first order well
            // defined.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            Thread.sleep(5)
        }
        // The rows are written off the test thread, so the test polls. Opens 0, 1, 2, 0 give
        // newest-first h0, h2, h1: reopening h0 leaves one row for it, now the newest.
        waitFor { bg { ids(ViewHistoryDatabase.instance) } == listOf("h0", "h2", "h1") }

        // Drops the intents the opens started, so nextStartedActivity returns the history screen's
        // launch.
        shadowOf(host).clearNextStartedActivities() // the opened items' pages
        ViewHistoryActivity.launch(host, "test")
        // launch only records the intent under Robolectric, so the activity is built from that
        // intent.
        val activity = Robolectric.buildActivity(ViewHistoryActivity::class.java, shadowOf(host).nextStartedActivity)
                .setup().visible().get()
        val list = find(activity.window.decorView, RecyclerView::class.java)!!
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as PagedListAdapter<ViewHistoryItem, *>
        // Paging loads asynchronously, so the test waits for all three rows before checking their
        // order.
        waitFor { adapter.itemCount == 3 }
        assertEquals(listOf(titles[0], titles[2], titles[1]), adapter.currentList!!.map { it!!.title })

        val bar = find(activity.window.decorView, ViewHistorySearchBar::class.java)!!
        // The click opens the search field. The lowercase query then matches "Keyboard", so the
        // filter ignores case.
        bar.searchButton.performClick()
        bar.findViewById<TextView>(R.id.view_history_action_bar_search_edit_text)!!.text = "keyboard"
        waitFor { adapter.currentList?.size == 1 }
        assertEquals("Keyboard layouts explained", adapter.currentList!![0]!!.title)

        // Back closes the search first, showing every item again, then the screen.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        waitFor { adapter.currentList?.size == 3 }
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun eachInsertKeepsOnlyTheNewestRowsUpToTheConfiguredCount() {
        val config = AccountService.config
        val old = config.historyMaxItemCount
        // Lowers the shared config's limit to 2. The finally block restores it because
        // AccountService.config outlives this test.
        config.historyMaxItemCount = 2
        try {
            val db = open("trim_test")
            // Inserts at times 1000, 2000 and 3000. The third insert pushes the count past 2, so
            // t1, the oldest, is dropped and t3, t2 remain.
            for (i in 1..3) db.getViewHistoryDao().insertItem(ViewHistoryItem("t$i", "{}", i * 1000L, "T$i", null, null, "post", null))
            assertEquals(listOf("t3", "t2"), ids(db))
            db.close()
        } finally {
            config.historyMaxItemCount = old
        }
    }

    @Test
    fun versionOneDatabaseIsMigratedWithColumnsFilledFromItsStoredItem() {
        // The version-1 row keeps only the whole item as JSON: title and author sit inside
        // legacyItem, while sourceDomain and type sit at the top level. The migration must copy
        // each into its own column.
        val item = """{"id":"old1","type":"post","sourceDomain":"news.example.com","legacyItem":{"id":"old1","title":"Old story","authorDisplayName":"Old Times"}}"""
        // Room looks up a database by name in the app's database directory, so the raw file is
        // created at that path for open() to find. mkdirs ensures the directory exists.
        val file = context.getDatabasePath("v1_test").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            // A table without the title, publisher_name, domain_name or item_type columns.
            execSQL("CREATE TABLE view_history (id TEXT NOT NULL, valid_item TEXT NOT NULL, time_viewed INTEGER NOT NULL, module_label TEXT, PRIMARY KEY(id))")
            execSQL("INSERT INTO view_history (id, valid_item, time_viewed) VALUES (?, ?, ?)", arrayOf<Any>("old1", item, 5L))
            // Setting user_version to 1 makes Room run MIGRATION_1_2 and then MIGRATION_2_3 when
            // it opens the file.
            version = 1
            close()
        }
        val db = open("v1_test")
        // Room opens the file lazily, so this first read is what runs the migrations. The four
        // values come back in the SELECT's order.
        db.openHelper.readableDatabase.query("SELECT title, publisher_name, domain_name, item_type FROM view_history").use {
            assertTrue(it.moveToFirst())
            assertEquals(listOf("Old story", "Old Times", "news.example.com", "post"), (0..3).map(it::getString))
        }
        db.close()
    }

    /** A database of this class's schema, opened the way [ViewHistoryDatabase.instance] is. */
    private fun open(name: String): ViewHistoryDatabase {
        // Reads private static fields of ViewHistoryDatabase by reflection, so these databases get
        // exactly the callback and migrations the shared instance uses. A renamed field fails here
        // with NoSuchFieldException.
        fun <T> part(field: String) = ViewHistoryDatabase::class.java.getDeclaredField(field).apply { isAccessible = true }.get(null) as T
        // allowMainThreadQueries lets the tests call the DAO and close the database directly on
        // the test thread.
        return Room.databaseBuilder(context, ViewHistoryDatabase::class.java, name).allowMainThreadQueries()
                .addCallback(part<RoomDatabase.Callback>("TRIGGER_CALLBACK"))
                .addMigrations(part<Migration>("MIGRATION_1_2"), part<Migration>("MIGRATION_2_3")).build()
    }

    /**
     * Bypasses the DAO and orders by time_viewed, newest first. An empty table gives an empty list
     * because the sequence ends at the first failed moveToNext.
     */
    private fun ids(db: ViewHistoryDatabase) = db.openHelper.readableDatabase
            .query("SELECT id FROM view_history ORDER BY time_viewed DESC").use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    /**
     * Runs block on a new single thread and waits for its result. This is used for calls on the
     * shared Room instance, which the tests keep off the main thread.
     */
    private fun <T> bg(block: () -> T): T = Executors.newSingleThreadExecutor().run { submit(Callable(block)).get().also { shutdown() } }


    /**
     * Depth-first search that returns the first view of the given type, the root included, or null
     * when there is none.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), type) }.firstOrNull()
        else -> null
    }
}
