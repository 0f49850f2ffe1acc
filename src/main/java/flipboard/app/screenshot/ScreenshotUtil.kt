package flipboard.app.screenshot

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.annotation.ColorInt

/** A captured image of a view. */
class Screenshot(private val bitmap: Bitmap) {
    fun bitmap(): Bitmap = bitmap
}

/** Draws views into bitmaps over a solid background (views may be transparent). */
class ScreenshotUtil private constructor(@ColorInt private val backgroundColor: Int) {

    /** Null when the view has not been laid out or memory runs out. */
    fun capture(view: View): Screenshot? {
        if (view.width <= 0 || view.height <= 0) return null
        return try {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(backgroundColor)
            view.draw(canvas)
            Screenshot(bitmap)
        } catch (e: OutOfMemoryError) {
            null
        }
    }

    companion object {
        @JvmStatic
        fun create(context: Context, @ColorInt backgroundColor: Int) = ScreenshotUtil(backgroundColor)

        @JvmStatic
        fun recycle(screenshot: Screenshot) = screenshot.bitmap().recycle()
    }
}
