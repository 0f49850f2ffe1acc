/*
 * Asks the server to shorten a link for the section, passing invite_contributor. On success it
 * opens a share chooser, on the main thread, whose text is the message followed by the link, and
 * it logs a tap_action magazine event. On failure it only shows a network-error toast.
 */
package flipboard.gui.board

import android.content.Intent
import flipboard.activities.BaseActivity
import flipboard.app.R
import flipboard.gui.Toaster
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/** Shares an invitation link that lets the receiver contribute to a magazine. */
object ContributorInviter {
    @JvmStatic
    fun invite(activity: BaseActivity, section: Section, message: String?, navFrom: String) {
        FlipboardManager.instance.flapClient.network
            .shortenSection(section.remoteId, section.title, null, "invite_contributor", null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val text = (message ?: activity.getString(R.string.invite_contributor_message, section.title)) + " " + response.result
                // With no message, the default invitation names the section title. For example,
                // the message "Join me" and link L give "Join me L".
                val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                activity.startActivity(Intent.createChooser(share, activity.getString(R.string.invite_contributor_title)))
                // Logged only after the chooser starts, so a failed shortening logs nothing.
                UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.magazine)
                    .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .submit()
            }, {
                Toaster.showError(activity, activity.getString(R.string.generic_network_error))
            })
    }
}
