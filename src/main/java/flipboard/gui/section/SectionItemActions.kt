/*
 * Builds a popup menu of actions for one feed item and carries each one out. Flipping fetches the
 * user's magazines, asks which one in a dialog and posts the item's source link there. Sharing
 * hands a plain-text send intent to the system chooser, saving likes the item on the server, and
 * commenting opens the comments screen. Each network call runs on an io thread and answers on the
 * main thread through onMain, and each server result or error is reported with a short toast, so
 * no failure reaches the caller.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.OverflowMenu
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ShareTextHelper
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/** The actions menu of a feed item: flip it into one of the user's magazines, share it, save it. */
object SectionItemActions {
    fun showItemActions(
        activity: FlipboardActivity,
        anchor: View,
        item: FeedItem,
        section: Section,
        showFlip: Boolean,
        showShare: Boolean,
        showSave: Boolean
    ) {
        val menu = OverflowMenu(activity, anchor)
        if (showFlip) menu.addResourceItem(R.string.item_action_flip) { flip(activity, item, section) }
        if (showShare) menu.addResourceItem(R.string.item_action_share) { share(activity, item) }
        if (showSave) menu.addResourceItem(R.string.item_action_save) { save(activity, item) }
        // The comment entry depends only on whether the primary item can take replies, not on the
        // three flags, so it can appear even when all three are false; entries show in the order
        // added.
        if (item.getPrimaryItem().canReply) menu.addResourceItem(R.string.item_action_comment) {
            activity.startActivity(CommentsActivity.createIntent(activity, section, item, "item_actions", true))
        }
        menu.show()
    }

    /** Asks which of the user's magazines to flip into, then posts the item's link there. */
    private fun flip(activity: FlipboardActivity, item: FeedItem, section: Section) {
        val manager = FlipboardManager.instance
        val network = manager.flapClient.network
        // The magazine list is fetched fresh each time flip is picked; a fetch error and an empty
        // list both end in a toast instead of a dialog.
        network.getUserMagazines(manager.user.uid).onMain().subscribe({ result ->
            val magazines = result.magazines.orEmpty()
            if (magazines.isEmpty()) {
                toast(activity, R.string.item_action_no_magazines)
                return@subscribe
            }
            AlertDialog.Builder(activity)
                .setTitle(R.string.item_action_flip)
                .setItems(magazines.map { it.title }.toTypedArray<CharSequence?>()) { _, which ->
                    network.compose(null, "flipboard", item.sourceURL, section.remoteId, listOf(magazines[which].magazineTarget), emptyList())
                        .onMain()
                        .subscribe({ r -> toast(activity, if (r.success) R.string.item_action_flipped else R.string.item_action_failed) },
                            { toast(activity, R.string.item_action_failed) })
                }
                .show()
        }, { toast(activity, R.string.item_action_failed) })
    }

    private fun share(activity: FlipboardActivity, item: FeedItem) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, item.title)
            .putExtra(Intent.EXTRA_TEXT, ShareTextHelper.getDefaultShareText(item))
        // createChooser makes the system show an app picker every time instead of using a
        // remembered default app.
        activity.startActivity(Intent.createChooser(send, activity.getText(R.string.item_action_share)))
    }

    /** Saves the item to the user's liked items on the server. */
    private fun save(activity: FlipboardActivity, item: FeedItem) {
        // Uses the item's social id; the reply's success flag, not only the absence of an error,
        // decides between the saved and failed toasts.
        FlipboardManager.instance.flapClient.network.likeItem(item.feedItemSocialId)
            .onMain()
            .subscribe({ r -> toast(activity, if (r.success) R.string.item_action_saved else R.string.item_action_failed) },
                { toast(activity, R.string.item_action_failed) })
    }

    /**
     * Subscribing on io keeps network work off the main thread, and observing on the main thread
     * lets the callbacks build toasts and dialogs, which need it.
     */
    private fun <T : Any> Observable<T>.onMain(): Observable<T> = subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    private fun toast(context: Context, @StringRes text: Int) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}
