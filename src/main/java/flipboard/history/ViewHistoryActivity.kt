/*
 * Hosts the view history screen by handing almost all work to a presenter. In onCreate the
 * presenter is built from the activity, its dependencies, a lazily obtained view model and the
 * navigation source. The presenter's view becomes the content, and lifecycle and back-press events
 * are forwarded to it afterwards. Every override that uses the presenter relies on onCreate having
 * assigned it first.
 */
package flipboard.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import flipboard.activities.BaseActivity

/**
 * Activity for viewing the user's browsing history
 */
class ViewHistoryActivity : BaseActivity() {

    companion object {

        /**
         * Launch [ViewHistoryActivity]
         *
         * @param context The context to use to launch the activity
         * @param navFrom The Flipboard navigation source for this item
         */
        fun launch(context: Context, navFrom: String) {
            val intent = Intent(context, ViewHistoryActivity::class.java)
            // This key is read back in onCreate, which falls back to "unknown" when the extra is
            // absent.
            intent.putExtra("flipboard_nav_from", navFrom)
            context.startActivity(intent)
        }
    }

    /**
     * Assigned in onCreate; onResume, onPause, onDestroy and back handling all assume that has
     * already happened.
     */
    private lateinit var viewHistoryPresenter: ViewHistoryPresenter

    override fun getPageName(): String {
        return "view_history"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewHistoryPresenter = ViewHistoryPresenter(
            this,
            ViewHistoryDependencies.create(this),
            viewModel,
            intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        )
        enableHomeUp(true)
        setContentView(viewHistoryPresenter.view)
        viewHistoryPresenter.onCreate(savedInstanceState)
        viewHistoryPresenter.setBoardVisible(visible = true, reloadData = true)
    }

    override fun onResume() {
        super.onResume()
        // onResume follows onCreate, so on first start setBoardVisible(true, true) runs twice in a
        // row.
        viewHistoryPresenter.setBoardVisible(visible = true, reloadData = true)
    }

    override fun onPause() {
        super.onPause()
        viewHistoryPresenter.setBoardVisible(visible = false, reloadData = true)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewHistoryPresenter.onDestroy()
    }

    override fun onBackPressed() {
        // The presenter gets first refusal on the back press; the default behaviour runs only when
        // it reports false.
        if (!viewHistoryPresenter.handleBackPress()) {
            super.onBackPressed()
        }
    }

    override fun getPresenterViewModel(): ViewHistoryViewModel {
        return viewModel
    }

    /**
     * Lazy so the provider is queried only once the activity exists; ViewModelProvider(this)
     * returns the same view model across configuration changes.
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(ViewHistoryViewModel::class.java)
    }
}
