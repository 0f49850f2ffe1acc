/*
 * Supplies one shared three-item array used as test dialog choices.
 */
package flipboard.preference

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.app.R
import core.util.createErrorAnimator
import core.util.ScreenUtil
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.DialogListener
import flipboard.gui.dialog.InputDialogFragment
import flipboard.gui.dialog.SimpleDialogFragment

/**
 * Debug screen listing preferences that open test dialogs with different titles, messages, buttons and choices.
 */
class DialogTestPreferenceFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The file name is set on the manager before the screen is created from it.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        // The whole screen is assembled locally and only assigned to preferenceScreen at the end
        // of this method.
        val rootScreen = preferenceManager.createPreferenceScreen(context)

        val testValidateEditTextCategory = PreferenceCategory(context).apply {
            title = "Test validate edit text"
            setIconSpaceReserved(false)
        }
        rootScreen.addPreference(testValidateEditTextCategory)

        val inputDialogPreference = Preference(context).apply {
            title = "Dialog with edit text"
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    // The host activity must be a FlipboardActivity, because this cast runs at
                    // click time and throws for any other activity type.
                    showInputDialog(activity as FlipboardActivity)
                    return true
                }
            })
            setIconSpaceReserved(false)
        }
        testValidateEditTextCategory.addPreference(inputDialogPreference)

        // The fourth argument feeds single-choice lists and the fifth feeds multi-choice lists. A
        // true last argument sends clicks to the SimpleDialogFragment branch, whose code reads no
        // multi-choice list.
        addDialogPreferences(rootScreen, "No choices", null, null, false)
        addDialogPreferences(rootScreen, "Single choice", getChoices(), null, false)
        addDialogPreferences(rootScreen, "Multiple choice", null, getChoices(), false)
        addDialogPreferences(rootScreen, "Dialog fragment with no choices", null, null, true)
        addDialogPreferences(rootScreen, "Dialog fragment with single choices", getChoices(), null, true)

        preferenceScreen = rootScreen
    }

    /**
     * Stateless listener shared by every single-choice builder dialog, so a tap on a row only
     * moves the built-in check mark.
     */
    private object NoOpDialogClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, position: Int) {
            // Do nothing
        }
    }

    /**
     * Multi-choice counterpart of the listener above; a checkbox changes only its own visual
     * state.
     */
    private object NoOpMultiChoiceClickListener : DialogInterface.OnMultiChoiceClickListener {
        override fun onClick(dialogInterface: DialogInterface, position: Int, isChecked: Boolean) {
            // Do nothing
        }
    }

    /**
     * Adds nine categories covering each pairing of a short, long or missing title with a short,
     * long or missing message. The suffix keeps the five groups apart; for example, "No choices"
     * yields the title "Dialog with short title and no message: No choices".
     */
    private fun addDialogPreferences(preferenceScreen: PreferenceScreen, categoryTitleSuffix: String, singleChoices: Array<String>?, multipleChoices: Array<String>?, isFragment: Boolean) {
        addDialogPreference(preferenceScreen, "Dialog with short title and no message: $categoryTitleSuffix", isFragment, "This title is short", null, singleChoices, multipleChoices)
        addDialogPreference(preferenceScreen, "Dialog with short title and short message: $categoryTitleSuffix", isFragment, "This title is short", "This message is short", singleChoices, multipleChoices)
        addDialogPreference(preferenceScreen, "Dialog with short title and long message: $categoryTitleSuffix", isFragment, "This title is short", "This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long ", singleChoices, multipleChoices)
        addDialogPreference(preferenceScreen, "Dialog with no title and short message: $categoryTitleSuffix", isFragment, null, "This message is short", singleChoices, multipleChoices)
        addDialogPreference(preferenceScreen, "Dialog with no title and long message: $categoryTitleSuffix", isFragment, null, "This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long ", singleChoices, multipleChoices)
        addDialogPreference(preferenceScreen, "Dialog with no title and no message: $categoryTitleSuffix", isFragment, null, null, singleChoices, multipleChoices)
        addDialogPreference(preferenceScreen, "Dialog with long title and short message: $categoryTitleSuffix", isFragment, "This title is long, it's for sure longer than the short title. Including this count", "This message is short", singleChoices, multipleChoices)
        addDialogPreference(preferenceScreen, "Dialog with long title and long message: $categoryTitleSuffix", isFragment, "This title is long, it's for sure longer than the short title. Including this count", "This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long This message is long ", singleChoices, multipleChoices)
        addDialogPreference(preferenceScreen, "Dialog with long title and no message: $categoryTitleSuffix", isFragment, "This title is long, it's for sure longer than the short title. Including this count", null, singleChoices, multipleChoices)
    }

    /**
     * Adds one category and seven entries under it. Each listener captures this method's
     * parameters, so the dialog is built only when the entry is clicked. The button triplets
     * passed as (positive, negative, neutral) are: P--, -N-, --U, PN-, P-U, -NU and PNU.
     */
    private fun addDialogPreference(preferenceScreen: PreferenceScreen, categoryTitle: String, isFragment: Boolean, dialogTitle: String?, dialogMessage: String?, singleChoices: Array<String>?, multipleChoices: Array<String>?) {
        val dialogCategory = PreferenceCategory(context).apply {
            title = categoryTitle
            setIconSpaceReserved(false)
        }
        preferenceScreen.addPreference(dialogCategory)

        val positive = Preference(context).apply {
            title = "Dialog with positive button"
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    // this@apply reads the clicked Preference's own context and shadows the
                    // fragment's context property of the same name.
                    val context = this@apply.context
                    showDialog(context, isFragment, dialogTitle, dialogMessage, "Positive", null, null, singleChoices, multipleChoices)
                    return true
                }
            })
            setIconSpaceReserved(false)
        }
        dialogCategory.addPreference(positive)

        val negative = Preference(context).apply {
            title = "Dialog with negative button"
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    val context = this@apply.context
                    // Only the negative label is non-null here, so showDialog adds only that
                    // button.
                    showDialog(context, isFragment, dialogTitle, dialogMessage, null, "Negative", null, singleChoices, multipleChoices)
                    return true
                }
            })
            setIconSpaceReserved(false)
        }
        dialogCategory.addPreference(negative)

        val neutral = Preference(context).apply {
            title = "Dialog with Neutral button"
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    val context = this@apply.context
                    // Only the neutral label is set, which tests a dialog whose sole button is
                    // neutral.
                    showDialog(context, isFragment, dialogTitle, dialogMessage, null, null, "Neutral", singleChoices, multipleChoices)
                    return true
                }
            })
            setIconSpaceReserved(false)
        }
        dialogCategory.addPreference(neutral)
        val positiveNegative = Preference(context).apply {
            title = "Dialog with positive and negative"
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    val context = this@apply.context
                    // The positive and negative buttons together.
                    showDialog(context, isFragment, dialogTitle, dialogMessage, "Positive", "Negative", null, singleChoices, multipleChoices)
                    return true
                }
            })
            setIconSpaceReserved(false)
        }
        dialogCategory.addPreference(positiveNegative)

        val positiveNeutral = Preference(context).apply {
            title = "Dialog with positive and neutral"
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    val context = this@apply.context
                    // The positive button paired with the neutral one.
                    showDialog(context, isFragment, dialogTitle, dialogMessage, "Positive", null, "Neutral", singleChoices, multipleChoices)
                    return true
                }
            })
            setIconSpaceReserved(false)
        }
        dialogCategory.addPreference(positiveNeutral)

        val negativeNeutral = Preference(context).apply {
            title = "Dialog with Negative and neutral"
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    val context = this@apply.context
                    // The negative button paired with the neutral one.
                    showDialog(context, isFragment, dialogTitle, dialogMessage, null, "Negative", "Neutral", singleChoices, multipleChoices)
                    return true
                }
            })
            setIconSpaceReserved(false)
        }
        dialogCategory.addPreference(negativeNeutral)

        val allThree = Preference(context).apply {
            title = "Dialog with three buttons"
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    val context = this@apply.context
                    // All three labels are non-null, so every button slot is filled.
                    showDialog(context, isFragment, dialogTitle, dialogMessage, "Positive", "Negative", "Neutral", singleChoices, multipleChoices)
                    return true
                }
            })
            setIconSpaceReserved(false)
        }
        dialogCategory.addPreference(allThree)
    }

    /**
     * Sets the field's content rules on a new fragment and then hands it to configureInputDialog
     * for buttons, listener and display.
     */
    private fun showInputDialog(flipboardActivity: FlipboardActivity) {
        val inputDialog = InputDialogFragment().apply {
            // The three input-type flags are combined with bitwise or into one int.
            setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
            setMaxLength(140)
            // A character counter is shown together with the 140-character limit set above.
            setShowCharacterCount(true)
            setInputText("This is a test")
            // The override returns true only when the text is non-empty and shorter than 140
            // characters, so a 140-character text fails even though setMaxLength allows that length.
            validators.add(object : METValidator("") {
                override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                    return !isEmpty && text.length < 140
                }
            })
        }
        configureInputDialog(inputDialog, flipboardActivity)
    }

    /**
     * Each nullable argument is applied only when it is non-null, so a null leaves that part out.
     * For example, a null title with the short message gives a dialog that has only a message and
     * its buttons.
     */
    private fun showDialog(context: Context, isFragment: Boolean, title: String?, message: String?, positiveButton: String?, negativeButton: String?, neutralButton: String?, singleChoices: Array<String>?, multipleChoices: Array<String>?) {
        if (isFragment) {
            val dialog = SimpleDialogFragment()
            title?.also {
                dialog.setTitle(it)
            }
            message?.also {
                dialog.setMessage(it)
            }
            positiveButton?.also {
                dialog.setPositiveButtonText(it)
            }
            negativeButton?.also {
                dialog.setNegativeButtonText(it)
            }
            neutralButton?.also {
                dialog.setNeutralButtonText(it)
            }
            singleChoices?.also {
                // Index 0 preselects the first choice, "one" for getChoices().
                dialog.setSingleChoiceItems(it, 0)
            }
            // parentFragmentManager throws IllegalStateException when the fragment is not
            // attached. The dialog is shown with no tag.
            dialog.show(parentFragmentManager, null)
        } else {
            val dialogBuilder = MaterialAlertDialogBuilder(context).apply {
                title?.also {
                    setTitle(it)
                }
                message?.also {
                    setMessage(it)
                }
                positiveButton?.also {
                    // The button listeners are null, so a button press only closes the dialog,
                    // which is AlertDialog's default.
                    setPositiveButton(it, null)
                }
                negativeButton?.also {
                    setNegativeButton(it, null)
                }
                neutralButton?.also {
                    setNeutralButton(it, null)
                }
                singleChoices?.also {
                    // The same 0 index preselects the first row in the builder version.
                    setSingleChoiceItems(it, 0, NoOpDialogClickListener)
                }
                multipleChoices?.also {
                    // it.map { false } builds one false per choice, so all three rows start
                    // unchecked.
                    setMultiChoiceItems(it,
                    it.map { false }.toBooleanArray(),
                    NoOpMultiChoiceClickListener)
                }
            }
            // show() creates the dialog from the builder and displays it in one call.
            dialogBuilder.show()
        }
    }

    /**
     * Auto-dismiss is turned off, and the negative handler closes the dialog itself. The positive
     * handler closes it only when validate() returns true; otherwise the dialog stays open and the edit
     * text plays the error animation.
     */
    private fun configureInputDialog(inputDialog: InputDialogFragment, flipboardActivity: FlipboardActivity) {
        inputDialog.setTitle("This is a test")
        inputDialog.setAutoDismiss(false)
        // These overloads take string resource ids rather than literal text.
        inputDialog.setPositiveButtonText(R.string.positiveButtonText)
        inputDialog.setNegativeButtonText(R.string.negativeButtonText)
        inputDialog.setDialogListener(object : DialogListener() {
            override fun onPositiveButtonClick(dialog: DialogFragment) {
                // If editText is null, the positive click does nothing and the dialog stays open,
                // because auto-dismiss is off.
                inputDialog.editText?.run {
                    if (validate()) {
                        dialog.dismiss()
                    } else {
                        createErrorAnimator().start()
                    }
                }
            }

            override fun onNegativeButtonClick(dialog: DialogFragment) {
                dialog.dismiss()
            }

            override fun onDismiss(dialog: DialogFragment) {
                // The keyboard is hidden through the activity on every dismissal, because the edit
                // text may have raised it.
                ScreenUtil.hideKeyboard(flipboardActivity)
            }
        })
        // The dialog is shown on the activity under the tag "edit_dialog".
        inputDialog.show(flipboardActivity, "edit_dialog")
    }
}
