package flipboard.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The texts of the shown, non-blank TextViews under [view], in layout order. */
fun visibleTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Runs the main looper (and lets background requests finish) until [condition] holds, at most 10 s. */
fun waitFor(condition: () -> Boolean) {
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
    while (!condition()) {
        assertTrue("timed out", System.nanoTime() < end)
        Thread.sleep(20)
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
    }
}
