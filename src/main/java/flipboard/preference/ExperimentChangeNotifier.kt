package flipboard.preference

import android.content.Context
import android.widget.Toast

/** Tells the developer that an experiment override took effect. */
object ExperimentChangeNotifier {
    fun notifyChange(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
