package flipboard.activities

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.Lifecycle
import com.flipboard.bottomsheet.BottomSheetLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Base of the app's screens: content inside a bottom-sheet host, back-press handlers, a loading
 * indicator, and the redirect to first launch while it is still pending.
 */
open class BaseActivity : FlipboardActivity() {
    companion object {
        /** Set once the home screen has started; view history is recorded from then on. */
        @JvmStatic
        var HISTORY_ENABLED = false
    }

    fun interface BackPressHandler {
        fun onBackPressed(): Boolean
    }

    /** Shows error dialogs for this screen. */
    class AlertHelper(private val activity: BaseActivity) {
        fun showError(message: String?) {
            if (!activity.isActive()) return
            MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.error_title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
        }
    }

    @JvmField
    protected val flipboardManager: FlipboardManager = FlipboardManager.instance

    /** The same preferences as FlipboardManager's. */
    @JvmField
    val prefs: SharedPreferences = flipboardManager.sharedPrefs

    /** When set, this screen hands over to the first-launch picker while first launch is pending. */
    @JvmField
    var redirectToFirstLaunch = true

    /** False closes this screen without a transition animation. */
    var showDefaultTransition = true
    var bottomNavVisible = false
        private set
    var swipeBackEnabled = false
        private set
    val alertHelper by lazy { AlertHelper(this) }
    val bottomSheetLayout: BottomSheetLayout by lazy { BottomSheetLayout(this) }
    val loadingIndicator: ContentLoadingProgressBar by lazy {
        ContentLoadingProgressBar(this).also {
            it.visibility = View.GONE
            bottomSheetLayout.addView(it, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }
    private val backPressHandlers = ArrayList<BackPressHandler>()
    private var mainFlipView: FlipView? = null
    private var contentView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyOrientationPolicy()
    }

    override fun onStart() {
        super.onStart()
        if (redirectToFirstLaunch && flipboardManager.isFirstLaunch() && !isFinishing) {
            startActivity(Intent(this, FirstLaunchCategoryPickerActivity::class.java)
                    .putExtra("flipboard_nav_from", getPageName()))
            finish()
        }
    }

    override fun onRestart() {
        super.onRestart()
        onActivityRefresh()
    }

    /** Usage name of this screen. */
    open fun getPageName(): String = javaClass.simpleName

    /** Called when the screen comes back to the front and should refresh its content. */
    open fun onActivityRefresh() {}

    open fun getPresenterViewModel(): FlipboardViewModel? = null
    open fun getFeedItems(): List<FeedItem> = emptyList()
    open fun getNavSource(): String = intent?.getStringExtra("flipboard_nav_from") ?: "unknown"
    open fun getSection(): Section? = null

    /** Phones stay in portrait; tablets follow the sensor. */
    protected open fun applyOrientationPolicy() {
        requestedOrientation = if (flipboardManager.isTablet()) android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        else android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    fun isActive(): Boolean = !isFinishing && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    fun setActionBarEnabled(enabled: Boolean) {
        if (enabled) supportActionBar?.show() else supportActionBar?.hide()
    }

    fun enableHomeUp(enabled: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(enabled)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /** Swipe-to-go-back gesture switch (the second flag: also on tablets). */
    fun configureSwipeBack(enabled: Boolean, onTablets: Boolean) {
        swipeBackEnabled = enabled && (onTablets || !flipboardManager.isTablet())
    }

    fun setBottomNavVisible(visible: Boolean) {
        bottomNavVisible = visible
    }

    /** Back on this flip view returns to the previous page before leaving the screen. */
    fun setMainFlipView(flipView: FlipView?) {
        mainFlipView = flipView
    }

    fun addBackPressHandler(handler: BackPressHandler) {
        backPressHandlers.add(handler)
    }

    fun removeBackPressHandler(handler: BackPressHandler) {
        backPressHandlers.remove(handler)
    }

    override fun onBackPressed() {
        if (backPressHandlers.asReversed().any { it.onBackPressed() }) return
        val flip = mainFlipView
        if (flip != null && flip.currentPageIndex > 0) {
            flip.flipTo(flip.currentPageIndex - 1, true)
            return
        }
        super.onBackPressed()
    }

    fun hideLoadingIndicator() {
        loadingIndicator.hide()
    }

    /** The view this screen set as its content. */
    fun contentView(): View = contentView ?: bottomSheetLayout

    override fun setContentView(layoutResID: Int) {
        setContentView(layoutInflater.inflate(layoutResID, bottomSheetLayout, false))
    }

    override fun setContentView(view: View) {
        contentView?.let { bottomSheetLayout.removeView(it) }
        contentView = view
        bottomSheetLayout.addView(view, 0, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        if (bottomSheetLayout.parent == null) super.setContentView(bottomSheetLayout)
    }

    override fun finish() {
        super.finish()
        if (!showDefaultTransition) overridePendingTransition(0, 0)
    }
}
