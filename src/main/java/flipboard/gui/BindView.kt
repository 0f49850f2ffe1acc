package flipboard.gui

import android.view.View
import androidx.annotation.IdRes
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Delegate that finds the child view [id] on first read and keeps it. */
fun <V : View> View.bindView(@IdRes id: Int): ReadOnlyProperty<View, V> = object : ReadOnlyProperty<View, V> {
    private var found: V? = null

    override fun getValue(thisRef: View, property: KProperty<*>): V =
        found ?: (thisRef.findViewById<V>(id) ?: throw IllegalStateException("View '${property.name}' not found")).also { found = it }
}
