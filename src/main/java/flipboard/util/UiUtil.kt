package flipboard.util

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

object UiUtil {
    /** Writes [bitmap] to [file] as a JPEG. */
    @JvmStatic
    fun writeBitmapToFile(bitmap: Bitmap, file: File) {
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
    }
}
