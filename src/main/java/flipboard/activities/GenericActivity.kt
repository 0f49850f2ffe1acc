/*
 * Builds a single-panel screen from the "extra_panel" extra: onCreate picks a panel, takes its
 * title and view, and later activity results are passed on to it. Text panels render an HTML
 * string resource in a scrolling view, while the change-email panel is built elsewhere. Subclasses
 * can fix the panel by overriding panelType.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import flipboard.app.R

/** Hosts one panel: licences (0), terms of use (1) or change email (2). */
open class GenericActivity : BaseActivity() {
    companion object {
        const val PANEL_LICENSES = 0
        const val PANEL_TERMS = 1
        const val PANEL_CHANGE_EMAIL = 2
        private const val EXTRA_PANEL = "extra_panel"

        @JvmStatic
        fun start(context: Context, panel: Int) {
            context.startActivity(Intent(context, GenericActivity::class.java).putExtra(EXTRA_PANEL, panel))
        }
    }

    /** A screen body with its own title and result handling. */
    interface ActivityPanel {
        val title: String
        val tag: String
        val contentView: View
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    /** A panel showing one text resource (simple HTML allowed). */
    private class TextPanel(activity: BaseActivity, titleRes: Int, textRes: Int, override val tag: String) : ActivityPanel {
        override val title: String = activity.getString(titleRes)
        override val contentView: View = ScrollView(activity).apply {
            // 16 dp in pixels; at density 2.0 that is 32 px on every side.
            val pad = (16 * resources.displayMetrics.density).toInt()
            addView(TextView(activity).apply {
                setPadding(pad, pad, pad, pad)
                text = HtmlCompat.fromHtml(activity.getString(textRes), HtmlCompat.FROM_HTML_MODE_LEGACY)
                // Without LinkMovementMethod the links produced by the HTML would show but not
                // respond to taps.
                movementMethod = LinkMovementMethod.getInstance()
            })
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
    }

    private lateinit var panel: ActivityPanel

    /**
     * A missing or unknown value falls back to licences, both here and in the else branch of
     * onCreate.
     */
    protected open fun panelType(): Int = intent.getIntExtra(EXTRA_PANEL, PANEL_LICENSES)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        panel = when (panelType()) {
            PANEL_TERMS -> TextPanel(this, R.string.terms_of_use, R.string.terms_of_use_text, "terms_of_use")
            PANEL_CHANGE_EMAIL -> ChangeEmailPanel(this)
            else -> TextPanel(this, R.string.licenses, R.string.licenses_text, "licenses")
        }
        title = panel.title
        enableHomeUp(true)
        setContentView(panel.contentView)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results reach the panel after the superclass has handled them, so a panel that started
        // an activity gets its result here.
        panel.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * getPageName can be asked for before onCreate has assigned panel, so the lateinit is checked
     * and "generic" is used until then.
     */
    override fun getPageName() = if (::panel.isInitialized) panel.tag else "generic"
}
