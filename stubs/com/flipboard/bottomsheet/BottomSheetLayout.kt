// Stand-in for the maker's bottom-sheet library (com.flipboard.bottomsheet): a FrameLayout that shows
// one sheet view over its content, peeked or expanded, and drags or dismisses it. Member names
// (G, r, t, A, m, D, n, E, j_2, k_2) are kept exactly as the callers write them.
package com.flipboard.bottomsheet

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.abs

class BottomSheetLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    FrameLayout(context, attrs, defStyle) {

    /** Sheet state listener. */
    interface j_2 {
        fun a(state: k_2)
    }

    /** Sheet states. */
    enum class k_2 { HIDDEN, PREPARING, PEEKED, EXPANDED }

    /** Visible height of the sheet when peeked; 0 shows the whole sheet. */
    private var peekSheetTranslation = 0f
    var shouldDimContentView = false

    private var state = k_2.HIDDEN
    private var sheetView: View? = null
    private var transformer: a_2? = null
    private var translation = 0f
    // Lies under the sheet: dims the content and dismisses the sheet on a tap above it.
    private val dimView = View(context).apply {
        setBackgroundColor(Color.BLACK)
        setOnTouchListener { _, ev ->
            if (ev.actionMasked == MotionEvent.ACTION_UP && ev.y < this@BottomSheetLayout.height - translation) r()
            true
        }
    }
    private val stateListeners = ArrayList<j_2>()
    private val dismissedListeners = ArrayList<OnSheetDismissedListener>()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downY = 0f
    private var downTranslation = 0f
    private var dragging = false

    private val maxTranslation: Float
        get() = minOf(height, sheetView?.height ?: 0).toFloat()
    private val peek: Float
        get() = if (peekSheetTranslation > 0f) minOf(peekSheetTranslation, maxTranslation) else maxTranslation

    /** Shows [view] as the sheet (replacing any shown one); it peeks once laid out. */
    fun G(view: View, viewTransformer: a_2?) {
        if (state != k_2.HIDDEN) r()
        transformer = viewTransformer
        sheetView = view
        dimView.alpha = 0f
        addView(dimView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val lp = view.layoutParams?.let { LayoutParams(it) } ?: LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        view.translationY = height.toFloat()
        addView(view, lp)
        setState(k_2.PREPARING)
    }

    fun setPeekSheetTranslation(value: Float) {
        peekSheetTranslation = value
    }

    fun showWithSheetView(view: View, viewTransformer: BaseViewTransformer?) = G(view, viewTransformer)

    /** Dismisses the sheet, if one is shown. */
    fun r() {
        val view = sheetView ?: return
        setTranslation(0f)
        removeView(view)
        removeView(dimView)
        sheetView = null
        transformer = null
        setState(k_2.HIDDEN)
        ArrayList(dismissedListeners).forEach { it.onDismissed(this) }
    }

    /** Expands the sheet to its full height. */
    fun t() {
        if (sheetView == null) return
        setTranslation(maxTranslation)
        setState(k_2.EXPANDED)
    }

    /** Whether a sheet is shown. */
    fun A(): Boolean = state != k_2.HIDDEN

    fun m(listener: OnSheetDismissedListener) { dismissedListeners.add(listener) }
    fun D(listener: OnSheetDismissedListener) { dismissedListeners.remove(listener) }
    fun n(listener: j_2) { stateListeners.add(listener) }
    fun E(listener: j_2) { stateListeners.remove(listener) }

    private fun peekSheet() {
        setTranslation(peek)
        setState(if (peek >= maxTranslation) k_2.EXPANDED else k_2.PEEKED)
    }

    private fun setState(newState: k_2) {
        if (newState == state) return
        state = newState
        ArrayList(stateListeners).forEach { it.a(newState) }
    }

    private fun setTranslation(value: Float) {
        translation = value
        val view = sheetView ?: return
        view.translationY = height - value
        dimView.alpha = if (shouldDimContentView && maxTranslation > 0f) 0.6f * value / maxTranslation else 0f
        transformer?.b(value, maxTranslation, peek, this, view)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (!dragging) when (state) {
            k_2.PREPARING -> if (sheetView!!.height > 0) peekSheet()
            k_2.PEEKED -> setTranslation(peek)
            k_2.EXPANDED -> setTranslation(maxTranslation)
            else -> {}
        }
    }

    // Dragging the sheet: a vertical drag moves a peeked sheet, or pulls an expanded one down.
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val view = sheetView ?: return super.onInterceptTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                downTranslation = translation
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = ev.y - downY
                val onSheet = downY >= height - translation
                if (onSheet && abs(dy) > touchSlop && (state == k_2.PEEKED || (dy > 0 && !canScrollUp(view, ev.x - view.left, downY - view.top - view.translationY)))) {
                    dragging = true
                }
            }
        }
        return dragging
    }

    /** Whether [v] or a child of it under (x, y) can still scroll its content up. */
    private fun canScrollUp(v: View, x: Float, y: Float): Boolean {
        if (v.canScrollVertically(-1)) return true
        if (v !is ViewGroup) return false
        for (i in 0 until v.childCount) {
            val c = v.getChildAt(i)
            if (x >= c.left && x < c.right && y >= c.top && y < c.bottom && canScrollUp(c, x - c.left, y - c.top)) return true
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!dragging) return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> setTranslation((downTranslation - (ev.y - downY)).coerceIn(0f, maxTranslation))
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                when {
                    translation < peek / 2 -> r()
                    translation > peek + (maxTranslation - peek) / 2 -> t()
                    else -> peekSheet()
                }
            }
        }
        return true
    }
}
