package flipboard.util

import android.app.Activity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.io.FavoritesManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

object FirstLaunchUtil {
    /**
     * The picked categories become the user's favorites on the server; then first launch ends, home
     * opens and [activity] closes (also when the server cannot be reached).
     */
    @JvmStatic
    fun finishWithSelectedSections(activity: Activity) {
        val manager = FlipboardManager.instance
        val picked = manager.selectedSections.map { Section(it.remoteid, "topic", it.title, "flipboard", it.imageURL, false) }
        FavoritesManager.addFavorites(picked, "firstlaunch")
                .ignoreElements()
                .doOnError { LogMessage.MAIN.error("first launch favorites not saved: %s", it) }
                .onErrorComplete()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    manager.completeFirstLaunch()
                    activity.startActivity(HomeCarouselActivity.createIntent(activity, "firstlaunch"))
                    activity.finish()
                }
    }
}
