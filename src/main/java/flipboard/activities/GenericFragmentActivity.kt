package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import flipboard.app.R
import flipboard.preference.AboutFragment

/** Hosts one fragment chosen by type: the content guide (0) or the about page (2). */
class GenericFragmentActivity : BaseActivity() {
    companion object {
        const val FRAGMENT_CONTENT_GUIDE = 0
        const val FRAGMENT_ABOUT = 2

        @JvmStatic
        fun buildIntent(context: Context, title: String?, fragmentType: Int, navFrom: String): Intent =
                Intent(context, GenericFragmentActivity::class.java)
                        .putExtra("extra_title", title)
                        .putExtra("extra_fragment_type", fragmentType)
                        .putExtra("flipboard_nav_from", navFrom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("extra_title")
        enableHomeUp(true)
        setContentView(FrameLayout(this).apply { id = R.id.fragment_container }.also { container ->
            if (savedInstanceState == null) {
                val fragment = when (intent.getIntExtra("extra_fragment_type", FRAGMENT_CONTENT_GUIDE)) {
                    FRAGMENT_ABOUT -> AboutFragment()
                    else -> ContentGuideFragment()
                }
                fragment.arguments = Bundle().apply { putString("flipboard_nav_from", getNavSource()) }
                supportFragmentManager.beginTransaction().replace(container.id, fragment).commit()
            }
        })
    }

    override fun getPageName() = "generic_fragment"
}
