package flipboard.activities

import android.content.Intent
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import flipboard.service.FlipboardManager

/**
 * Root of the app's activities: the full-screen setting and activity results routed to the
 * callback registered with their request code.
 */
open class FlipboardActivity : AppCompatActivity() {
    private val resultCallbacks = HashMap<Int, (Int, Int, Intent?) -> Unit>()

    override fun onResume() {
        super.onResume()
        updateSystemUiVisibility()
    }

    /** Applies the "fullscreen" setting to this window. */
    fun updateSystemUiVisibility() {
        val fullscreen = FlipboardManager.instance.sharedPrefs.getBoolean("fullscreen", false)
        if (fullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = if (fullscreen) View.SYSTEM_UI_FLAG_FULLSCREEN else 0
    }

    /** Starts [intent] for a result; [onResult] gets (requestCode, resultCode, data) once. */
    fun startActivityFromPreference(intent: Intent, requestCode: Int, onResult: (Int, Int, Intent?) -> Unit) {
        resultCallbacks[requestCode] = onResult
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        resultCallbacks.remove(requestCode)?.invoke(requestCode, resultCode, data)
    }
}
