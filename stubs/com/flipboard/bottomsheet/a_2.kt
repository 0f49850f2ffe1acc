// Stand-in for the maker's bottom-sheet library (com.flipboard.bottomsheet): the sheet's view
// transformer, told of each sheet translation change. Names as the callers write them.
package com.flipboard.bottomsheet

import android.view.View

abstract class a_2 {
    abstract fun b(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View?)
}
