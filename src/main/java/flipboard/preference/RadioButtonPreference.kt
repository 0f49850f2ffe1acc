package flipboard.preference

import android.content.Context
import androidx.preference.CheckBoxPreference
import app.resources.Layout

class RadioButtonPreference(context: Context) : CheckBoxPreference(context) {
    init {
        V0(Layout.radio_button_preference)
    }

    /**
     * A radio button preference cannot be unselected by the user, so nothing happens while it is checked.
     */
    override fun e0() {
        if (!b1()) {
            super.e0()
        }
    }
}
