/*
 * Display and input helpers. Screen size reads the display metrics of the given context, or of the
 * system resources when none is given. The dp/px conversions round to whole pixels. The keyboard
 * helpers show or hide the soft input through InputMethodManager.
 */
package core.util

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.view.ViewCompat
import kotlin.math.roundToInt

object ScreenUtil {
    @JvmStatic
    @JvmOverloads
    fun getScreenWidth(context: Context? = null): Int = metrics(context).widthPixels

    @JvmStatic
    @JvmOverloads
    fun getScreenHeight(context: Context? = null): Int = metrics(context).heightPixels

    /**
     * A null context falls back to the system resources' display metrics.
     */
    private fun metrics(context: Context?) = (context?.resources ?: Resources.getSystem()).displayMetrics

    /**
     * Rounds to the nearest pixel: 3dp at density 1.5 is 4.5, which gives 5px.
     */
    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).roundToInt()

    /**
     * The inverse of dpToPx, also rounded. 1dp at density 1.5 becomes 2px, and 2px converts back
     * to 1.33, which gives 1dp; a round trip can drift by a fraction.
     */
    @JvmStatic
    fun pxToDp(px: Int, context: Context): Int = (px / context.resources.displayMetrics.density).roundToInt()

    /** True when the app runs from split APKs (installed from an app bundle). */
    @JvmStatic
    fun isBundleInstall(context: Context): Boolean = context.applicationInfo.splitSourceDirs?.isNotEmpty() == true

    @JvmStatic
    fun setImportantForAccessibility(view: View, mode: Int) = ViewCompat.setImportantForAccessibility(view, mode)

    @JvmStatic
    fun showKeyboard(context: Context, view: View, flags: Int) {
        // Focus comes first, because showSoftInput acts on the view that currently takes input.
        view.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(view, flags)
    }

    /** Hides the soft keyboard from [view], or from the focused view of the activity [context]. */
    @JvmStatic
    @JvmOverloads
    fun hideKeyboard(context: Context?, view: View? = null) {
        val activity = context as? Activity
        // The target is, in order: the given view, then the activity's focused view, then its
        // decor view. With no view and no activity there is nothing to hide, so it returns.
        val target = view ?: activity?.currentFocus ?: activity?.window?.decorView ?: return
        val imm = target.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // Only the window token is used, so any view attached to the window works.
        imm?.hideSoftInputFromWindow(target.windowToken, 0)
    }
}
