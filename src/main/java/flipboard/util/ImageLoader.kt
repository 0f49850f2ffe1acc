/*
 * Loads images into views through one shared Picasso instance, configured per call by a small
 * builder. from starts a Request, whose setters record the URL, placeholder and crop choices. into
 * either starts the load or, when a focus point needs the view's size, waits for the view's
 * layout. Circles are cut by a Picasso transformation.
 */
package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Shader
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import flipboard.model.Image

/** Image loading on Picasso: `ImageLoader.from(context).circleCrop().load(image).into(view)`. */
object ImageLoader {
    @Volatile
    private var picasso: Picasso? = null

    /**
     * Lazy double-checked creation: the volatile field makes the instance visible to all threads,
     * and the lock stops two being built. The application context keeps no activity alive.
     */
    private fun picasso(context: Context): Picasso = picasso ?: synchronized(this) {
        picasso ?: Picasso.Builder(context.applicationContext).build().also { picasso = it }
    }

    @JvmStatic
    fun from(context: Context) = Request(context)

    class Request internal constructor(private val context: Context) {
        private var url: String? = null
        private var placeholder = 0
        private var circle = false
        private var centerCrop = false
        private var focus: PointF? = null

        fun circleCrop() = apply { circle = true }
        fun centerCrop() = apply { centerCrop = true }
        fun placeholder(@DrawableRes id: Int) = apply { placeholder = id }
        // Sets the URL first, then the image's focus on the returned request; a null image clears
        // both.
        fun load(image: Image?) = loadUrl(image?.image).also { focus = image?.focus }
        fun loadUrl(url: String?) = apply { this.url = url?.takeIf { it.isNotBlank() } }

        /** Starts the load; a missing image shows the placeholder (or nothing). */
        fun into(view: ImageView) {
            if (focus == null || view.width > 0 && view.height > 0) return start(view)
            // A list row being bound has no size yet: the focus crop waits for its layout.
            view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                    // Removed at once, so the load starts on the first layout change only.
                    v.removeOnLayoutChangeListener(this)
                    start(view)
                }
            })
        }

        private fun start(view: ImageView) {
            val request = picasso(context).load(url)
            if (placeholder != 0) request.placeholder(placeholder)
            val focus = focus
            // A focus crop takes precedence over centerCrop; if the view still has no size, the
            // centerCrop choice applies instead.
            if (focus != null && view.width > 0 && view.height > 0) {
                request.transform(FocusCropTransform(view.width, view.height, focus))
            } else if (centerCrop) {
                request.fit().centerCrop()
            }
            if (circle) request.transform(CircleTransform)
            request.into(view)
        }
    }

    private object CircleTransform : Transformation {
        override fun key() = "circle"

        override fun transform(source: Bitmap): Bitmap {
            // For example, a 1200x800 bitmap gives size 800, a square starting at x 200, y 0, and
            // a circle of radius 400.
            val size = minOf(source.width, source.height)
            val square = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
            val out = Bitmap.createBitmap(size, size, source.config ?: Bitmap.Config.ARGB_8888)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
            Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint)
            // createBitmap can return the source itself when the region covers it whole, so it is
            // not recycled twice; Picasso expects the source recycled when a new bitmap is
            // returned.
            if (square !== source) square.recycle()
            source.recycle()
            return out
        }
    }
}
