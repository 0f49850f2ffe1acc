/*
 * Routes each launch onward and then finishes itself, so it never stays on the back stack; the nav
 * source is passed along and defaults to "startup".
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import core.toolbox.util.PlayStoreReferral
import flipboard.gui.board.HomeCarouselActivity

/** The launcher: first launch goes to the category picker, later launches to the home carousel. */
class LaunchActivity : BaseActivity() {
    companion object {
        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent =
                Intent(context, LaunchActivity::class.java).putExtra("flipboard_nav_from", navFrom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Cleared before super.onCreate, so the flag already reads false while the base class runs
        // its onCreate; the routing is done here instead.
        redirectToFirstLaunch = false
        super.onCreate(savedInstanceState)
        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "startup"
        startActivity(if (flipboardManager.isFirstLaunch()) {
            // subscribe_to_play_store_referral is true only when a non-empty referral URL is
            // present.
            Intent(this, FirstLaunchCategoryPickerActivity::class.java).putExtra("flipboard_nav_from", navFrom)
                    .putExtra("subscribe_to_play_store_referral", PlayStoreReferral.getReferralUrl(this).isNotEmpty())
        } else {
            HomeCarouselActivity.createIntent(this, navFrom)
        })
        finish()
    }

    override fun getPageName() = "launch"
}
