package flipboard.history

import android.net.Uri
import android.view.View
import com.google.gson.Gson
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.BaseActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.FlipboardManager
import flipboard.util.ItemNavigator

/** What the history screen needs from the rest of the app. */
object ViewHistoryDependencies {
    private const val KEY_EDU_SHOWN = "view_history_home_edu_seen"

    /** The history store and how to open a stored item. */
    class Dependencies(val activity: BaseActivity) {
        val dao: ViewHistoryDao get() = ViewHistoryDatabase.instance.getViewHistoryDao()
        val parser = ValidItemParser()

        fun openItem(item: ViewHistoryItem, navFrom: String) {
            parser.parse(item.validItem).legacyItem?.let { ItemNavigator.openItem(activity, it, navFrom) }
        }
    }

    fun create(activity: BaseActivity) = Dependencies(activity)

    /** Stores an opened item in the history (in the background), once home has enabled history. */
    fun recordViewed(item: FeedItem) {
        if (!BaseActivity.HISTORY_ENABLED || item.getIdString() == null) return
        val valid = ValidItem<FeedItem>().apply {
            id = item.getIdString()
            type = item.type ?: "post"
            title = item.getTitle()
            sourceDomain = item.sourceURL?.let { Uri.parse(it).host }
            legacyItem = item
        }
        val row = ViewHistoryItem(valid.id, Gson().toJson(valid), System.currentTimeMillis(), title(valid),
                publisherName(valid), valid.sourceDomain, valid.type, null)
        // A re-read item replaces its row, so it moves to the top with the new time.
        FlipboardManager.instance.runInBackground(Runnable { ViewHistoryDatabase.instance.getViewHistoryDao().insertItem(row) })
    }

    fun title(item: ValidItem<FeedItem>): String? = item.title ?: item.legacyItem?.title

    fun publisherName(item: ValidItem<FeedItem>): String? = item.legacyItem?.authorDisplayName ?: item.sourceDomain

    /** Tells the user once, on the home screen, that viewed stories are kept in the history. */
    fun tryShowViewHistoryEduOnHome(activity: BaseActivity, anchor: View): Boolean {
        val prefs = FlipboardManager.instance.sharedPrefs
        if (!BaseActivity.HISTORY_ENABLED || prefs.getBoolean(KEY_EDU_SHOWN, false)) return false
        prefs.edit().putBoolean(KEY_EDU_SHOWN, true).apply()
        Snackbar.make(anchor, R.string.view_history_edu_message, Snackbar.LENGTH_LONG)
                .setAction(R.string.view_history_title) { ViewHistoryActivity.launch(activity, "home_edu") }
                .show()
        return true
    }
}
