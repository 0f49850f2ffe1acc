/*
 * Finds the duration of a video on screen: videoDuration unwraps the context to its activity, then
 * findVideo searches that window's view tree depth-first and uses the first VideoView it meets.
 */
package core.ads

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView

object VideoMetrics {
    /** Duration in ms of the video playing in [context]'s window; 0 when none is prepared. */
    @JvmStatic
    fun videoDuration(context: Context): Float {
        var ctx: Context? = context
        // Unwraps ContextWrappers until an Activity is reached; a context with no activity behind
        // it leaves a non-Activity here, and the result is 0.
        while (ctx is ContextWrapper && ctx !is Activity) ctx = ctx.baseContext
        val root = (ctx as? Activity)?.window?.decorView ?: return 0f
        // A negative duration, which a VideoView can report before it is prepared, becomes 0.
        return findVideo(root)?.duration?.coerceAtLeast(0)?.toFloat() ?: 0f
    }

    private fun findVideo(view: View): VideoView? {
        if (view is VideoView) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findVideo(view.getChildAt(i))?.let { return it }
        return null
    }
}
