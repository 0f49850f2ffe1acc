/*
 * Lists the accounts blocked on the "flipboard" service and lets the user unblock them one at a
 * time. blocked and the adapter's strings are kept index for index, so a tapped row position is
 * also an index into blocked. Every successful unblock reloads the whole list from the server
 * instead of editing it locally. Network failures only show a toast.
 */
package flipboard.activities

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.app.R
import flipboard.model.FeedSectionLink
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

/** The users this user blocked; tapping one offers to unblock them. */
class ManageBlockedUsersActivity : BaseActivity() {
    private val blocked = ArrayList<FeedSectionLink>()
    private lateinit var adapter: ArrayAdapter<String>
    private val requests = CompositeDisposable()
    /**
     * A getter, read on each use, so it follows whatever network the flap client holds at that
     * moment.
     */
    private val network get() = flipboardManager.flapClient.network

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.manage_blocked_users_title)
        enableHomeUp(true)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList())
        val list = ListView(this)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> confirmUnblock(blocked[position]) }
        setContentView(list)
        load()
    }

    private fun load() {
        requests.add(network.blocks("flipboard")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    blocked.clear()
                    // Both lists are cleared and refilled together, which keeps their positions in
                    // step.
                    blocked.addAll(response.items.orEmpty())
                    adapter.clear()
                    adapter.addAll(blocked.map { it.title ?: it.username ?: it.remoteid })
                }, { Toast.makeText(this, R.string.no_network_connection, Toast.LENGTH_SHORT).show() }))
    }

    private fun confirmUnblock(user: FeedSectionLink) {
        // The user id is the text after the last '/', so "flipboard/user/123" gives "123"; without
        // a remote id no dialog opens.
        val userid = user.remoteid?.substringAfterLast('/') ?: return
        MaterialAlertDialogBuilder(this)
                .setMessage(getString(R.string.unblock_user_prompt, user.title ?: user.username))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.unblock_user_action) { _, _ ->
                    requests.add(network.unblock(listOf(userid), "flipboard")
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ load() }, { Toast.makeText(this, R.string.no_network_connection, Toast.LENGTH_SHORT).show() }))
                }
                .show()
    }

    override fun onDestroy() {
        // clear disposes pending loads and unblocks, so their callbacks do not touch the destroyed
        // activity.
        requests.clear()
        super.onDestroy()
    }

    override fun getPageName() = "manage_blocked_users"
}
