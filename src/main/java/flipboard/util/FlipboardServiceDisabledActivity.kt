/*
 * Shows a single centred message saying the service is off, built in code with no layout file;
 * createIntent gives the intent that opens it.
 */
package flipboard.util

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import flipboard.app.R

/** Shown instead of home when the server configuration has switched the service off. */
class FlipboardServiceDisabledActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 24dp converted to pixels, used as the text's padding on all sides.
        val pad = (24 * resources.displayMetrics.density).toInt()
        setContentView(TextView(this).apply {
            setText(R.string.service_disabled_message)
            gravity = Gravity.CENTER
            setPadding(pad, pad, pad, pad)
        })
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context) = Intent(context, FlipboardServiceDisabledActivity::class.java)
    }
}
