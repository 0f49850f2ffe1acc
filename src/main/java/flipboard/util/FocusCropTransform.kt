/*
 * Crops a bitmap to a requested size as a Picasso transformation, keeping a focus point in view;
 * the focus coordinates are fractions of the image's width and height. transform first picks a
 * target size, then, if the target's aspect ratio differs from the source's, scales the source by
 * the larger axis factor so it covers the target. It then shifts the image along the overflowing
 * axis with computeOffsetX or computeOffsetY. The source is recycled whenever a new bitmap is
 * returned.
 */
package flipboard.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import com.squareup.picasso.Transformation
import kotlin.math.max

class FocusCropTransform(private val width: Int, private val height: Int, private val focus: PointF) : Transformation {

    /**
     * Places the focus at the centre of the target, but clamps so no empty strip shows: focus
     * within the first half-width aligns the left edge, and within the last half-width aligns the
     * right edge. Example: desired 100, scaled 300, focus 150 gives half 50 and offset 50 - 150 =
     * -100.
     */
    private fun computeOffsetX(desiredWidth: Int, scaledWidth: Float, focusX: Float) =
            with(desiredWidth / 2) {
                when {
                    focusX <= this -> 0f
                    scaledWidth - focusX <= this -> desiredWidth - scaledWidth
                    else -> this - focusX
                }
            }

    /**
     * Same clamping rule as computeOffsetX, applied on the vertical axis.
     */
    private fun computeOffsetY(desiredHeight: Int, scaledHeight: Float, focusY: Float) =
            with(desiredHeight / 2) {
                when {
                    focusY <= this -> 0f
                    scaledHeight - focusY <= this -> desiredHeight - scaledHeight
                    else -> this - focusY
                }
            }

    /**
     * Includes the focus so crops of one size around different points are cached apart.
     */
    override fun key() = "${width}x${height}-focus-$focus"

    override fun transform(source: Bitmap): Bitmap {
        if (width == 0 || height == 0) {
            throw IllegalArgumentException("width or height should not be zero!")
        }

        var scaledWidth: Int
        var scaledHeight: Int
        if (source.width > width && source.height > height) {
            // The desired size is kept only when the image is bigger in both dimensions
            scaledWidth = width
            scaledHeight = height
        } else {
            // Divides the requested size by the larger upscale factor, keeping the target's aspect
            // ratio while fitting it inside the source. Example: source 50x200, target 100x100
            // gives factors 2 and 0.5, so the result is 50x50.
            scaledWidth = (width / (max(width / source.width.toFloat(), height / source.height.toFloat()))).toInt()
            scaledHeight = (height / (max(width / source.width.toFloat(), height / source.height.toFloat()))).toInt()
        }
        // Equal ratios mean the aspect ratios match, so no cropping is needed.
        val scaleX = scaledWidth / source.width.toFloat()
        val scaleY = scaledHeight / source.height.toFloat()
        if (scaledWidth <= 0 || scaledHeight <= 0) {
            ErrorReporter.report(IllegalStateException("Bad size in focused cropping"),
                    "Key: ${key()}, scaled size: ${scaledWidth}x$scaledHeight. Source size: ${source.width}x${source.height}")
        }

        // Non-positive sizes are only reported above; they fall through to returning the source
        // here.
        if (scaleX != scaleY && scaledWidth > 0 && scaledHeight > 0) {
            val config = if (source.config != null) source.config else Bitmap.Config.RGB_565
            val targetBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, config)
            // The larger factor makes the drawn image cover both target axes, so exactly one axis
            // overflows and is cropped.
            val scale = max(scaleX, scaleY)
            val offsetX: Float
            val offsetY: Float

            if (scaleX < scaleY) {
                val scaledBitmapWidth = source.width * scale
                // Converts the focus fraction to pixels on the scaled image.
                offsetX = computeOffsetX(scaledWidth, scaledBitmapWidth, focus.x * scaledBitmapWidth)
                offsetY = 0f
                val targetRect = RectF(offsetX, offsetY, scaledBitmapWidth + offsetX, offsetY + scaledHeight)
                val canvas = Canvas(targetBitmap)
                canvas.drawBitmap(source, null, targetRect, null)
                // The source is recycled because a different bitmap is returned.
                source.recycle()
                return targetBitmap
            } else {
                val scaledBitmapHeight = source.height * scale
                offsetX = 0f
                offsetY = computeOffsetY(scaledHeight, scaledBitmapHeight, focus.y * scaledBitmapHeight)
                val targetRect = RectF(offsetX, offsetY, offsetX + scaledWidth, scaledBitmapHeight + offsetY)
                val canvas = Canvas(targetBitmap)
                canvas.drawBitmap(source, null, targetRect, null)
                source.recycle()
                return targetBitmap
            }
        } else {
            // Returned as is, at its own size.
            return source
        }
    }

}
