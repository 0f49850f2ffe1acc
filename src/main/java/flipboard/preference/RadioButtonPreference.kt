package flipboard.preference

import android.content.Context
import androidx.preference.CheckBoxPreference
import flipboard.app.R

class RadioButtonPreference(context: Context) : CheckBoxPreference(context) {
    init {
        setWidgetLayoutResource(R.layout.radio_button_preference)
    }

    /**
     * A radio button preference cannot be unselected by the user, so nothing happens while it is checked.
     */
    override fun onClick() {
        if (!isChecked) {
            super.onClick()
        }
    }
}
