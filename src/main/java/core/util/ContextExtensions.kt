/*
 * Small Context and View helpers: a compat colour lookup, a night-mode check, and the shake
 * animator played on failed input.
 */
package core.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Configuration
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

fun Context.getColorCompat(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

/**
 * Masks uiMode to its night bits; both UI_MODE_NIGHT_NO and an undefined mode give false.
 */
fun isDarkTheme(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

/** A short horizontal shake, played on an input that failed validation. */
fun View.createErrorAnimator(): Animator {
    // The amplitude is 8dp in pixels. At density 2, d is 16, so the view swings ±16px twice, then
    // ±8px, and returns to 0 over 400ms.
    val d = 8f * resources.displayMetrics.density
    return ObjectAnimator.ofFloat(this, View.TRANSLATION_X, 0f, d, -d, d, -d, d / 2, -d / 2, 0f).setDuration(400)
}
