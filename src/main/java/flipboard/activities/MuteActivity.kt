package flipboard.activities

import android.os.Bundle
import android.widget.TextView
import flipboard.app.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

/** Muted authors: how many there are, refreshed from the server's copy of the user state. */
class MuteActivity : BaseActivity() {
    private lateinit var countView: TextView
    private var refresh: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.muted_authors_title)
        enableHomeUp(true)
        val pad = (16 * resources.displayMetrics.density).toInt()
        countView = TextView(this).apply { setPadding(pad, pad, pad, pad) }
        setContentView(countView)
        showCount()
        refresh = flipboardManager.flapClient.refreshUserState()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showCount() }, { showCount() })
    }

    private fun showCount() {
        countView.text = when (val count = flipboardManager.user.stateCopy.state.muteCount) {
            0 -> getString(R.string.settings_muted_authors_none)
            1 -> getString(R.string.settings_muted_authors_singular_format, 1)
            else -> getString(R.string.settings_muted_authors_plural_format, count)
        }
    }

    override fun onDestroy() {
        refresh?.dispose()
        super.onDestroy()
    }

    override fun getPageName() = "mute"
}
