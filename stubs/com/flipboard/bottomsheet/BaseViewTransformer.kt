// Stand-in for the maker's bottom-sheet library (com.flipboard.bottomsheet): the sheet's view
// transformer, told of each sheet translation change.
package com.flipboard.bottomsheet

import android.view.View

abstract class BaseViewTransformer {
    abstract fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View?)
}
