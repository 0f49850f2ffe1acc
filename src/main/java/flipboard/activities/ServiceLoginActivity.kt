package flipboard.activities

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.toolbox.usage.UsageEvent

/**
 * Sign-in to an outside service (extra "service"). Those sign-in services are not part of this
 * build, so the screen says so and closes without a result.
 */
class ServiceLoginActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val service = intent.getStringExtra("service") ?: "flipboard"
        setTitle(R.string.service_login_title)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(this@ServiceLoginActivity).apply {
                text = getString(R.string.service_login_unavailable, service)
            })
            addView(Button(this@ServiceLoginActivity).apply {
                setText(android.R.string.ok)
                setOnClickListener { finish() }
            })
        })
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, service)
                .set(UsageEvent.CommonEventData.nav_from, intent.getStringExtra("extra_usage_login_opened_from"))
                .submit()
    }

    override fun getPageName() = "service_login"
}
