package flipboard.gui

import android.view.View
import androidx.annotation.DimenRes
import kotlin.properties.ReadOnlyProperty

/** Lazily reads a dimension of [view]'s resources as whole pixels. */
fun bindDimen(view: View, @DimenRes id: Int): ReadOnlyProperty<Any?, Int> {
    val value by lazy { view.resources.getDimensionPixelSize(id) }
    return ReadOnlyProperty { _, _ -> value }
}
