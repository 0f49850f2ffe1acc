/*
 * A plain about screen built in code. It is one padded TextView, filled from a format string with
 * the app name and with the version name and build number from the shared FlipboardManager.
 */
package flipboard.activities

import android.os.Bundle
import android.widget.TextView
import flipboard.app.R

/** The app's name, version and build number. */
class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.about_title)
        // Shows the up arrow; BaseActivity routes up to back, which closes this screen.
        enableHomeUp(true)
        // 16dp converted to pixels, truncated toward zero.
        val pad = (16 * resources.displayMetrics.density).toInt()
        setContentView(TextView(this).apply {
            setPadding(pad, pad, pad, pad)
            text = getString(R.string.about_version_format, getString(R.string.app_name),
                    flipboardManager.versionName, flipboardManager.buildNumber)
        })
    }

    override fun getPageName() = "about"
}
