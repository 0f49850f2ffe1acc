/*
 * A plain preference that, once given a value, switches to a widget layout with an action view.
 * Tapping that view passes the value to ActivityUtil.launch, using the hosting activity.
 */
package flipboard.preference

import android.app.Activity
import android.content.Context
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import flipboard.app.R
import flipboard.util.ActivityUtil

class FLPreference(context: Context) : Preference(context) {
    var value: String? = null
        set(value) {
            field = value
            // Only assigning value switches the layout, so an unset preference shows no action
            // view.
            setWidgetLayoutResource(R.layout.preference_with_action)
        }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // The listener reads value when tapped, so a later assignment is still used.
        holder.findViewById(R.id.preference_action)?.let { bar ->
            bar.setOnClickListener {
                (bar.context as? Activity)?.let { activity ->
                    ActivityUtil.launch(activity, value)
                }
            }
        }
    }
}
