package flipboard.activities

import androidx.lifecycle.ViewModel

/** View model of a screen; BaseActivity.getPresenterViewModel returns it. */
open class FlipboardViewModel : ViewModel()
