package flipboard.util

import android.content.ContextWrapper
import android.view.View
import com.jakewharton.rxbinding4.view.detaches
import flipboard.activities.BaseActivity
import io.reactivex.rxjava3.core.Observable

/** The BaseActivity hosting this view (unwrapping context wrappers). */
fun View.getActivity(): BaseActivity {
    var context = context
    while (context is ContextWrapper) {
        if (context is BaseActivity) return context
        context = context.baseContext
    }
    throw IllegalStateException("View is not hosted by a BaseActivity")
}

/** Completes the stream when [view] is detached from its window. */
fun <T : Any> Observable<T>.bindTo(view: View): Observable<T> = takeUntil(view.detaches())
