package flipboard.gui.dialog

import android.widget.ProgressBar
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** A message with an indeterminate progress bar; it closes only through dismiss(). */
class ProgressDialogFragment : AlertDialogFragment() {
    init {
        isCancelable = false
    }

    override fun configure(builder: MaterialAlertDialogBuilder) {
        val padding = (24 * resources.displayMetrics.density).toInt()
        builder.setView(ProgressBar(requireContext()).apply {
            isIndeterminate = true
            setPadding(padding, padding / 2, padding, padding / 2)
        })
    }
}
