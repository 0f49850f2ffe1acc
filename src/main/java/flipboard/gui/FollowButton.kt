/*
 * A text button that shows whether the current user follows its section and toggles that on tap.
 * onClick sends a follow or unfollow request. On success, applyChange updates and saves the user's
 * sections and logs a usage event with the nav-from, feed id and ad id set beforehand. refresh
 * derives the label, selected state, colour and enabled state, and runs after setSection,
 * setInverted and every finished request.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import flipboard.app.R
import flipboard.model.Ad
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/** Follow / Following toggle for one section; a tap follows or unfollows it for the current user. */
class FollowButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatTextView(context, attrs), View.OnClickListener {
    private var section: Section? = null
    private var from: String? = null
    private var feedId: String? = null
    private var ad: Ad? = null
    private var inverted = false

    init {
        gravity = Gravity.CENTER
        setOnClickListener(this)
        // Starts with regular padding and the Follow label; refresh first runs only when a section
        // or inversion is set.
        setCompact(false)
        setText(R.string.follow_button_follow)
    }

    fun setSection(section: Section?) {
        this.section = section
        refresh()
    }

    fun setFrom(navFrom: String?) { from = navFrom }

    fun setFeedId(id: String?) { feedId = id }

    fun setAd(ad: Ad?) { this.ad = ad }

    /** Inverted: light text for dark backgrounds. */
    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
        refresh()
    }

    fun setCompact(compact: Boolean) {
        val d = resources.displayMetrics.density
        // Horizontal padding is 8dp when compact and 16dp otherwise; vertical padding is 6dp. At
        // density 3 that gives 24 or 48 px across and 18 px top and bottom.
        val h = ((if (compact) 8 else 16) * d).toInt()
        setPadding(h, (6 * d).toInt(), h, (6 * d).toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_SP, if (compact) 12f else 14f)
    }

    override fun onClick(v: View) {
        val section = section ?: return
        val user = FlipboardManager.instance.user
        // A tap flips the current state, so a followed section is unfollowed.
        val follow = !user.isFollowing(section)
        // The server records it first (a person, "flipboard/user/<id>", by user id; any other
        // section by its id); then the user's sections change and FollowingChanged is posted.
        val network = FlipboardManager.instance.flapClient.network
        // A profile's remoteId such as "flipboard/user/123" is sent as "123".
        val ids = listOf(if (section.feedType == "profile") section.remoteId.substringAfterLast('/') else section.remoteId)
        // Disabled so repeated taps cannot send overlapping requests. The refresh in doFinally
        // enables it again, whatever the result.
        isEnabled = false
        (if (follow) network.follow(ids, section.service ?: "flipboard", null) else network.unfollow(ids, section.service ?: "flipboard", null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { refresh() }
                .subscribe({ if (it.success) applyChange(section, follow) }, {})
    }

    private fun applyChange(section: Section, follow: Boolean) {
        val user = FlipboardManager.instance.user
        if (follow) user.addSection(section) else user.removeSection(section)
        // Persists the changed sections to shared preferences.
        user.save(AppPreferences.getSharedPreferences())
        UsageEvent.create(if (follow) UsageEvent.EventAction.subscribe else UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.target_id, feedId)
                .set(UsageEvent.CommonEventData.nav_from, from)
                .set(UsageEvent.CommonEventData.ad_id, ad?.flint_ad_id)
                .submit()
    }

    private fun refresh() {
        // False when there is no section.
        val following = section?.let { FlipboardManager.instance.user.isFollowing(it) } == true
        setText(if (following) R.string.follow_button_following else R.string.follow_button_follow)
        // Selected mirrors following, so state-based styling can tell the two apart.
        isSelected = following
        setTextColor(if (inverted) Color.WHITE else Color.BLACK)
        // Without a section the button stays disabled.
        isEnabled = section != null
    }
}
