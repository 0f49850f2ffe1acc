// Stand-in for the maker's bottom-sheet library (com.flipboard.bottomsheet): a transformer with a
// readable callback name, used by Kotlin callers.
package com.flipboard.bottomsheet

import android.view.View

abstract class BaseViewTransformer : a_2() {
    abstract fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View?)

    final override fun b(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View?) =
        transformView(translation, maxTranslation, peekedTranslation, parent, view)
}
