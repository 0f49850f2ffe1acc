// Stand-in for MaterialEditText (served only for the pre-AndroidX support library): a text check with
// the error message shown when it fails.
package com.rengwuxian.materialedittext.validation

abstract class METValidator(var errorMessage: String) {
    /** [isEmpty] tells whether the text is empty. */
    abstract fun isValid(text: CharSequence, isEmpty: Boolean): Boolean
}
