// Stand-in for the maker's bottom-sheet library (com.flipboard.bottomsheet): told when a sheet is gone.
package com.flipboard.bottomsheet

interface OnSheetDismissedListener {
    fun onDismissed(bottomSheetLayout: BottomSheetLayout)
}
