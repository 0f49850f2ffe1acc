/*
 * An activity that shows only the AdsSettings fragment. It reuses the shared preferences layout
 * and toolbar setup, and its title is fixed to the settings title. It reports its own page name.
 * Its launcher adds a new-task flag, so any context can start it.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.app.R
import flipboard.activities.BaseActivity
import flipboard.gui.actionbar.FLToolbar

class PartnerAdsPreferenceActivity : BaseActivity() {
    private lateinit var toolbar: FLToolbar

    companion object Launcher {
        fun start(context: Context) {
            Intent(context, PartnerAdsPreferenceActivity::class.java).also { intent ->
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preferences)
        toolbar = findViewById(R.id.toolbar)
        toolbar.setUp()
        // A toolbar that has a title keeps it: the action bar then does not replace it with the activity label.
        toolbar.title = ""
        setSupportActionBar(toolbar)
        // The title never changes here, so it is not saved across recreation.
        toolbar.setTitle(R.string.settings_title)

        val transaction = supportFragmentManager.beginTransaction()
        // This replace runs on every onCreate, with no saved-state check.
        transaction.replace(R.id.fragment_container, AdsSettings())
        transaction.commit()
    }

    override fun getPageName(): String {
        return "partner_ads_settings"
    }
}
