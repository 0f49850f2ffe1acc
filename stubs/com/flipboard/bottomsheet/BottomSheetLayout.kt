// Stand-in for the maker's bottom-sheet library (com.flipboard.bottomsheet): a FrameLayout that shows
// one sheet view over its content, peeked or expanded, and drags or dismisses it.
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
    interface OnSheetStateChangeListener {
        fun onSheetStateChanged(state: State)
    }

    /** Sheet states. */
    enum class State { HIDDEN, PREPARING, PEEKED, EXPANDED }

    /** Visible height of the sheet when peeked; 0 shows the whole sheet. */
    private var peekSheetTranslation = 0f
    var shouldDimContentView = false

    private var state = State.HIDDEN
    private var sheetView: View? = null
    private var transformer: BaseViewTransformer? = null
    private var translation = 0f
    // Lies under the sheet: dims the content and dismisses the sheet on a tap above it.
    private val dimView = View(context).apply {
        setBackgroundColor(Color.BLACK)
        setOnTouchListener { _, ev ->
            if (ev.actionMasked == MotionEvent.ACTION_UP && ev.y < this@BottomSheetLayout.height - translation) dismissSheet()
            true
        }
    }
    private val stateListeners = ArrayList<OnSheetStateChangeListener>()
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
    fun showWithSheetView(view: View, viewTransformer: BaseViewTransformer?) {
        if (state != State.HIDDEN) dismissSheet()
        transformer = viewTransformer
        sheetView = view
        dimView.alpha = 0f
        addView(dimView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val lp = view.layoutParams?.let { LayoutParams(it) } ?: LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        view.translationY = height.toFloat()
        addView(view, lp)
        setState(State.PREPARING)
    }

    fun setPeekSheetTranslation(value: Float) {
        peekSheetTranslation = value
    }

    /** Dismisses the sheet, if one is shown. */
    fun dismissSheet() {
        val view = sheetView ?: return
        setTranslation(0f)
        removeView(view)
        removeView(dimView)
        sheetView = null
        transformer = null
        setState(State.HIDDEN)
        ArrayList(dismissedListeners).forEach { it.onDismissed(this) }
    }

    /** Expands the sheet to its full height. */
    fun expandSheet() {
        if (sheetView == null) return
        setTranslation(maxTranslation)
        setState(State.EXPANDED)
    }

    /** Whether a sheet is shown. */
    fun isSheetShowing(): Boolean = state != State.HIDDEN

    fun addOnSheetDismissedListener(listener: OnSheetDismissedListener) { dismissedListeners.add(listener) }
    fun removeOnSheetDismissedListener(listener: OnSheetDismissedListener) { dismissedListeners.remove(listener) }
    fun addOnSheetStateChangeListener(listener: OnSheetStateChangeListener) { stateListeners.add(listener) }
    fun removeOnSheetStateChangeListener(listener: OnSheetStateChangeListener) { stateListeners.remove(listener) }

    private fun peekSheet() {
        setTranslation(peek)
        setState(if (peek >= maxTranslation) State.EXPANDED else State.PEEKED)
    }

    private fun setState(newState: State) {
        if (newState == state) return
        state = newState
        ArrayList(stateListeners).forEach { it.onSheetStateChanged(newState) }
    }

    /**
     * In this stub every translation is applied at once, so peek, expand, dismiss and the drop
     * after a drag jump straight to their place; the library's BottomSheetLayout animates them.
     */
    private fun setTranslation(value: Float) {
        translation = value
        val view = sheetView ?: return
        view.translationY = height - value
        dimView.alpha = if (shouldDimContentView && maxTranslation > 0f) 0.6f * value / maxTranslation else 0f
        transformer?.transformView(value, maxTranslation, peek, this, view)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (!dragging) when (state) {
            State.PREPARING -> if (sheetView!!.height > 0) peekSheet()
            State.PEEKED -> setTranslation(peek)
            State.EXPANDED -> setTranslation(maxTranslation)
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
                if (onSheet && abs(dy) > touchSlop && (state == State.PEEKED || (dy > 0 && !canScrollUp(view, ev.x - view.left, downY - view.top - view.translationY)))) {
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
                    translation < peek / 2 -> dismissSheet()
                    translation > peek + (maxTranslation - peek) / 2 -> expandSheet()
                    else -> peekSheet()
                }
            }
        }
        return true
    }
}
