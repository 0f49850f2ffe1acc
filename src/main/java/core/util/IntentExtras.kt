/*
 * Wraps intent and resource lookups. Callers can pass a null intent and get the default or null
 * back instead of an exception.
 */
package core.util

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/** Null-safe readers for intent extras, plus resource lookups on a context. */
object IntentExtras {
    /**
     * A null intent, or one without the extra, gives default.
     */
    @JvmStatic
    fun getInt(intent: Intent?, key: String, default: Int): Int = intent?.getIntExtra(key, default) ?: default

    @JvmStatic
    fun getString(intent: Intent?, key: String): String? = intent?.getStringExtra(key)

    @JvmStatic
    fun getBundle(intent: Intent?, key: String): Bundle? = intent?.getBundleExtra(key)

    /**
     * Throws instead of returning null, so callers always receive a non-null Drawable.
     */
    @JvmStatic
    fun getDrawable(context: Context, @DrawableRes id: Int): Drawable =
            ContextCompat.getDrawable(context, id) ?: throw IllegalArgumentException("no drawable $id")

    /** The colour a theme attribute resolves to in [context]'s theme (0 when unset). */
    @JvmStatic
    fun getThemeColor(context: Context, @AttrRes attr: Int): Int {
        val value = TypedValue()
        // resolveRefs true follows attribute references to their final value; an attribute the
        // theme does not define gives 0.
        if (!context.theme.resolveAttribute(attr, value, true)) return 0
        // When the attribute points to a colour resource, that resource is looked up; a literal
        // colour value is taken from data as is.
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }
}
