/*
 * A settings host activity that picks one of four screens from an ordinal passed in the launch
 * intent. It sets a matching toolbar title and shows the matching fragment. The toolbar title is
 * shared state: preference clicks replace it, a back-stack listener restores it on the main
 * screen, and saved instance state carries it across recreation. Launch goes through the
 * companion, which always adds a new-task flag.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.app.R
import flipboard.activities.BaseActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityResultUtil

class FLPreferenceActivity : BaseActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    private lateinit var toolbar: FLToolbar

    companion object Launcher {
        private fun buildIntent(context: Context): Intent {
            return Intent(context, FLPreferenceActivity::class.java).apply {
                // FLAG_ACTIVITY_NEW_TASK lets callers start this from a non-activity context such
                // as an application context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }

        fun start(context: Context) {
            context.startActivity(buildIntent(context))
        }

        @JvmStatic
        fun startForScreen(context: Context, targetScreen: TargetScreen) {
            buildIntent(context).apply {
                // The enum ordinal is sent, so reordering TargetScreen changes which screen an
                // existing caller opens.
                putExtra("extra_target_screen", targetScreen.ordinal)
            }.also { intent ->
                context.startActivity(intent)
            }
        }
    }

    enum class TargetScreen {
        Main,
        PushNotifications,
        Widget,
        ReduceDataUsage,
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up first pops one nested preference fragment and only leaves the activity when the back
        // stack is empty.
        if (supportFragmentManager.popBackStackImmediate()) {
            return true
        }
        return super.onSupportNavigateUp()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is handed on under the "settings" name, whatever the request code.
        ActivityResultUtil.onActivityResult(this, requestCode, resultCode, "settings")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preferences)
        toolbar = findViewById(R.id.toolbar)
        toolbar.setUp()
        // A toolbar that has a title keeps it: the action bar then does not replace it with the activity label.
        toolbar.title = ""
        setSupportActionBar(toolbar)
        // Both a missing extras bundle and a missing key fall back to Main.
        val targetScreenOrdinal = intent.extras?.getInt("extra_target_screen", TargetScreen.Main.ordinal)
            ?: TargetScreen.Main.ordinal
        // An ordinal outside the enum, such as 9 or -1, falls back to Main instead of throwing.
        val targetScreen = TargetScreen.values().getOrElse(targetScreenOrdinal) {
            TargetScreen.Main
        }
        when (targetScreen) {
            TargetScreen.PushNotifications -> {
                toolbar.setTitle(R.string.push_notifications_title)
            }
            TargetScreen.Widget -> {
                toolbar.setTitle(R.string.widget_title)
            }
            TargetScreen.ReduceDataUsage -> {
                toolbar.setTitle(R.string.reduce_data_usage_title)
            }
            else -> {
                toolbar.setTitle(R.string.settings_title)
                // Only the Main branch registers this callback. It puts back the settings title
                // that onPreferenceStartFragment may have replaced with a preference's title.
                supportFragmentManager.addOnBackStackChangedListener {
                    if (supportFragmentManager.backStackEntryCount == 0) {
                        toolbar.setTitle(R.string.settings_title)
                    }
                }
            }
        }
        // Only a first creation adds the fragment and logs the enter event. After recreation the
        // fragment manager restores the fragment itself, and a second replace would discard it.
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            val fragment = when (targetScreen) {
                TargetScreen.PushNotifications -> PushNotificationSettingsFragment()
                TargetScreen.Widget -> WidgetSettingsFragment()
                TargetScreen.ReduceDataUsage -> MediaDownloadSettingsFragment()
                else -> MainSettingsFragment()
            }
            transaction.replace(R.id.fragment_container, fragment)
            transaction.commit()

            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.settings)
                    .submit()
        } else {
            // The restored title may be a nested preference's title saved by onSaveInstanceState,
            // not the screen's default.
            toolbar.setTitle(savedInstanceState.getCharSequence("saved_state_title"))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The title may have been changed by onPreferenceStartFragment, so it is saved for recreation to restore.
        outState.putCharSequence("saved_state_title", toolbar.title)
    }

    override fun getPageName(): String {
        return "settings"
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        // The toolbar shows the title of the preference whose fragment is opening. The Main
        // back-stack listener reverts it when the stack empties.
        toolbar.setTitle(pref.title)
        // Returning false leaves opening the fragment to PreferenceFragmentCompat; this callback
        // only changes the title.
        return false
    }
}
