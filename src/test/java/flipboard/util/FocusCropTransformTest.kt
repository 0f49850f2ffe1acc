/*
 * Checks the focus crop on a 200×100 bitmap whose left half is red and right half blue, so the
 * colour of any output column shows which half the crop kept. The tests cover three cases: a
 * square crop focused on the right edge, the image loader cropping to a view that is laid out only
 * after loading starts, and a target with the source's 2:1 ratio, which must come back unchanged.
 */
package flipboard.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import flipboard.app.waitFor
import flipboard.model.Image
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The focus crop keeps the part of the image around its focus point. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FocusCropTransformTest {
    /**
     * Draws red over x 0–99 and blue over x 100–199, the right edge being exclusive.
     */
    private fun halves(): Bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).also {
        val canvas = Canvas(it)
        canvas.drawColor(Color.RED)
        canvas.drawRect(100f, 0f, 200f, 100f, Paint().apply { color = Color.BLUE })
    }

    @Test
    fun focusAtTheRightEdgeKeepsTheRightHalf() {
        // A 100×100 target from a 200×100 source must drop half the width; focus x = 1 asks for
        // the right half.
        val out = FocusCropTransform(100, 100, PointF(1f, 0.5f)).transform(halves())
        assertEquals(100, out.width)
        assertEquals(100, out.height)
        // Sampling near both the left and right edges of the output shows that no red column was
        // kept anywhere across the crop.
        assertEquals(Color.BLUE, out.getPixel(2, 50))
        assertEquals(Color.BLUE, out.getPixel(97, 50))
    }

    @Test
    fun anImageLoadedBeforeItsViewIsLaidOutIsCroppedToTheLaidOutSize() {
        // The bitmap goes to a temporary PNG so that the loader fetches it through a file URI, as
        // it would any image URL.
        val file = File.createTempFile("halves", ".png").apply { deleteOnExit() }
        file.outputStream().use { halves().compress(Bitmap.CompressFormat.PNG, 100, it) }
        val view = ImageView(RuntimeEnvironment.getApplication())
        ImageLoader.from(view.context).load(Image().apply { image = file.toURI().toString(); focus = PointF(1f, 0.5f) }).into(view)
        view.layout(0, 0, 100, 100) // as a list row gets its size after being bound
        waitFor { view.drawable is BitmapDrawable }
        val shown = (view.drawable as BitmapDrawable).bitmap
        assertEquals(100, shown.width)
        // An uncropped 200-wide bitmap fits the width check's opposite and would be red at x = 2,
        // so blue here shows the crop used the laid-out 100×100 size and the focus.
        assertEquals(Color.BLUE, shown.getPixel(2, 50))
    }

    @Test
    fun matchingAspectRatioIsNotCropped() {
        val source = halves()
        // Both scales equal: the source comes back as it is.
        assertEquals(source, FocusCropTransform(400, 200, PointF(0f, 0f)).transform(source))
    }
}
