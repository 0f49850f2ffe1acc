/*
 * Opens one fragment, chosen by "extra_fragment_type", inside a bare container, with the title
 * taken from "extra_title". Each fragment's arguments get the nav source added. The contributors
 * screen is shown only after the magazine section has been loaded, because it reads from that
 * section's metadata. Every other type is committed at once.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import flipboard.app.R
import flipboard.gui.section.FindFriendsFragment
import flipboard.gui.section.SectionMagazinesFragment
import flipboard.preference.AboutFragment
import flipboard.service.FlipboardManager
import flipboard.service.SectionUpdater
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

/**
 * Hosts one fragment chosen by type: the content guide (0), a magazine's contributors (1), the about
 * page (2), a section's magazines (3) or find friends (4); the last three for the id in "extra_target_id".
 */
class GenericFragmentActivity : BaseActivity() {
    companion object {
        const val FRAGMENT_CONTENT_GUIDE = 0
        const val FRAGMENT_CONTRIBUTORS = 1
        const val FRAGMENT_ABOUT = 2
        const val FRAGMENT_SECTION_MAGAZINES = 3
        const val FRAGMENT_FIND_FRIENDS = 4

        @JvmStatic
        @JvmOverloads
        fun buildIntent(context: Context, title: String?, fragmentType: Int, navFrom: String, targetId: String? = null): Intent =
                Intent(context, GenericFragmentActivity::class.java)
                        .putExtra("extra_title", title)
                        .putExtra("extra_fragment_type", fragmentType)
                        .putExtra("flipboard_nav_from", navFrom)
                        .putExtra("extra_target_id", targetId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("extra_title")
        enableHomeUp(true)
        // The container needs an id so the fragment transaction has a view to replace into.
        setContentView(FrameLayout(this).apply { id = R.id.fragment_container }.also { container ->
            if (savedInstanceState == null) {
                val target = intent.getStringExtra("extra_target_id")
                val type = intent.getIntExtra("extra_fragment_type", FRAGMENT_CONTENT_GUIDE)
                val fragment = when (type) {
                    FRAGMENT_ABOUT -> AboutFragment()
                    FRAGMENT_CONTRIBUTORS -> ContributorListFragment.newInstance(target)
                    FRAGMENT_SECTION_MAGAZINES -> SectionMagazinesFragment.newInstance(target, getNavSource())
                    FRAGMENT_FIND_FRIENDS -> FindFriendsFragment.newInstance(target, getNavSource())
                    else -> ContentGuideFragment()
                }
                // Merges into any Bundle the newInstance factory already set, so its own arguments
                // survive alongside the nav source.
                fragment.arguments = (fragment.arguments ?: Bundle()).apply { putString("flipboard_nav_from", getNavSource()) }
                // The contributors path commits from an asynchronous callback, possibly after the
                // state has been saved, where a plain commit would throw.
                val show = { supportFragmentManager.beginTransaction().replace(container.id, fragment).commitAllowingStateLoss() }
                if (type == FRAGMENT_CONTRIBUTORS) {
                    // The list reads owner and contributors from the magazine's feed metadata.
                    val magazine = FlipboardManager.instance.user.getSectionById(target, "magazine", null, null, null, false)
                    SectionUpdater.load(magazine, true).observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ if (!isFinishing) show() }, { if (!isFinishing) show() })
                } else {
                    show()
                }
            }
        })
    }

    override fun getPageName() = "generic_fragment"
}
