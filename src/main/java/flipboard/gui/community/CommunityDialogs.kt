/*
 * Asks the user to join a community. Cancel just closes the dialog. Join sends joinCommunityGroup
 * on the io scheduler and handles the result on the main thread. Success marks the section as a
 * member locally and logs an enter event typed community_join with nav_from. Failure only shows a
 * short toast.
 */
package flipboard.gui.community

import android.app.Activity
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/** Prompts about community sections. */
object CommunityDialogs {
    /** Asks the user to join [section] before taking part; joining is sent to the server. */
    fun showJoinPrompt(activity: Activity, section: Section, navFrom: String) {
        MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.community_join_title, section.title))
                .setMessage(R.string.community_join_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.community_join_action) { _, _ ->
                    FlipboardManager.instance.flapClient.network.joinCommunityGroup(section.remoteId)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                // This is set only after the server call succeeds, so a failed
                                // join leaves the local section a non-member.
                                section.communityInfo.member = true
                                UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                                        .set(UsageEvent.CommonEventData.type, "community_join")
                                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                        .submit()
                            }, { Toast.makeText(activity, R.string.community_join_error, Toast.LENGTH_SHORT).show() })
                }
                .show()
    }
}
