package flipboard.activities

import androidx.fragment.app.Fragment

/** Fragment hosted by one of the app's activities. */
open class FlipboardFragment : Fragment() {
    /** The hosting activity, or null when detached or hosted elsewhere. */
    fun getBaseActivity(): BaseActivity? = activity as? BaseActivity
}
