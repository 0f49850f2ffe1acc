package core.util

import java.util.IllegalFormatException
import java.util.Locale

object Format {
    /** String.format in the default locale; a template that does not fit its arguments is returned as is. */
    @JvmStatic
    fun format(template: String, vararg args: Any?): String = try {
        String.format(Locale.getDefault(), template, *args)
    } catch (e: IllegalFormatException) {
        template
    }
}
