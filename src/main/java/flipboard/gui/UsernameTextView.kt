package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import flipboard.app.R

/** A user's name, with the verified badge after it when the user has a verified type. */
class UsernameTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    fun setVerifiedType(verifiedType: String?) {
        val badge = if (verifiedType.isNullOrEmpty()) 0 else R.drawable.ic_verified
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, badge, 0)
    }
}
