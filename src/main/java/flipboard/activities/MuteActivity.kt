/*
 * Shows the muted-author count and names from a copy of the user's state, first from what is held
 * locally and then again after asking the server for a fresh state. Unmuting sends a
 * negative-preferences request for that author. Once the request succeeds, the state is refreshed
 * so the count and list are read again. The list's first row is the count header, so every list
 * position is one more than the adapter position.
 */
package flipboard.activities

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.app.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

/** Muted authors: how many there are and who, refreshed from the server's copy of the user state; tap one to unmute. */
class MuteActivity : BaseActivity() {
    private lateinit var countView: TextView
    private lateinit var adapter: ArrayAdapter<String>
    private val requests = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.muted_authors_title)
        enableHomeUp(true)
        val pad = (16 * resources.displayMetrics.density).toInt()
        countView = TextView(this).apply { setPadding(pad, pad, pad, pad) }
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList())
        val list = ListView(this)
        // false makes the header unselectable, so it takes no taps and the offset in the click
        // listener holds for every tap.
        list.addHeaderView(countView, null, false)
        list.adapter = adapter
        // List position 1 is the first author, which is adapter item 0.
        list.setOnItemClickListener { _, _, position, _ -> adapter.getItem(position - 1)?.let { confirmUnmute(it) } }
        setContentView(list)
        // Draws the locally held state at once, so the screen is not empty while refresh runs.
        showState()
        refresh()
    }

    /**
     * Both outcomes redraw from the user's state copy; on failure that is the state already held.
     */
    private fun refresh() {
        requests.add(flipboardManager.flapClient.refreshUserState()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showState() }, { showState() }))
    }

    private fun showState() {
        val state = flipboardManager.user.stateCopy.state
        // The count text uses muteCount while the list uses mutedAuthors; a count of 1, for
        // example, picks the singular format with argument 1.
        countView.text = when (val count = state.muteCount) {
            0 -> getString(R.string.settings_muted_authors_none)
            1 -> getString(R.string.settings_muted_authors_singular_format, 1)
            else -> getString(R.string.settings_muted_authors_plural_format, count)
        }
        adapter.clear()
        adapter.addAll(state.mutedAuthors.orEmpty())
    }

    private fun confirmUnmute(author: String) {
        MaterialAlertDialogBuilder(this)
                .setMessage(getString(R.string.unmute_author_prompt, author))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.unmute_author_action) { _, _ ->
                    requests.add(flipboardManager.flapClient.network
                            .negativePreferences("author", author, "settings", System.currentTimeMillis(), true)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ refresh() }, { Toast.makeText(this, R.string.no_network_connection, Toast.LENGTH_SHORT).show() }))
                }
                .show()
    }

    override fun onDestroy() {
        // Disposes pending refresh and unmute requests, so their callbacks do not run after
        // destroy.
        requests.clear()
        super.onDestroy()
    }

    override fun getPageName() = "mute"
}
