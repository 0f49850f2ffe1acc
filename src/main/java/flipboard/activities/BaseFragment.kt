package flipboard.activities

import androidx.fragment.app.Fragment

/** Fragment told when it becomes visible (resumed, or shown again) or stops being visible. */
open class BaseFragment : Fragment() {
    open fun onVisibilityChanged(isResuming: Boolean) {}

    override fun onResume() {
        super.onResume()
        if (!isHidden) onVisibilityChanged(true)
    }

    override fun onPause() {
        super.onPause()
        if (!isHidden) onVisibilityChanged(false)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (isResumed) onVisibilityChanged(!hidden)
    }
}
