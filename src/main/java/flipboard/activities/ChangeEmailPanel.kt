/*
 * Builds an activity panel where the signed-in user replaces the email on their "flipboard"
 * account by entering a new address and their password. Text watchers check each field as it
 * changes, and a shared watcher enables the submit button only when both fields are filled and
 * free of errors. Submitting, from the button or the keyboard, sends the change on an IO thread
 * and handles the result on the main thread. On success the stored accounts are refreshed and,
 * where social login is supported, the old email is verified before an optional message and
 * closing the activity. On failure an error is shown and the button is restored.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import flipboard.app.R
import core.util.getColorCompat
import core.util.ScreenUtil
import core.util.observeOnMain
import core.util.rx.ObserverAdapter
import core.util.subscribeIo
import flipboard.gui.IconButton
import flipboard.gui.TextWatcherAdapter
import flipboard.service.FlipboardManager
import flipboard.service.login.SocialLoginHelper
import flipboard.service.login.SocialLoginUtils

internal class ChangeEmailPanel(
        private val activity: BaseActivity
) : GenericActivity.ActivityPanel {
    override val title = activity.getString(R.string.change_email)
    override val tag = "change_email"

    @SuppressLint("InflateParams") override val contentView =
            LayoutInflater.from(activity).inflate(R.layout.change_email, null)

    private val currentEmailText: TextView = contentView.findViewById(R.id.change_email_current)
    private val newEmailLayout: TextInputLayout = contentView.findViewById(R.id.change_email_new_input_layout)
    private val newEmailText: TextView = contentView.findViewById(R.id.change_email_new)
    private val passwordLayout: TextInputLayout = contentView.findViewById(R.id.change_email_password_input_layout)
    private val passwordText: TextView = contentView.findViewById(R.id.change_email_password)
    private val submitButton: IconButton = contentView.findViewById(R.id.change_email_button)

    private val disabledBackgroundColor = activity.getColorCompat(R.color.gray_sixteen)
    private val enabledBackgroundColor = activity.getColorCompat(R.color.brand_red)
    private val enabledTextColor = activity.getColorCompat(R.color.white)
    private val disabledTextColor = activity.getColorCompat(R.color.gray_sixtytwo)

    /**
     * Null when SocialLoginUtils reports social login as unsupported; that skips the verification
     * step after a successful change and makes onActivityResult do nothing.
     */
    private val socialLoginHelper = if (SocialLoginUtils.isSupported(activity))
        SocialLoginHelper(activity) else null

    /**
     * Read once when the panel is built; validation and the later verification both compare
     * against this value, not the refreshed account.
     */
    private val existingEmail = FlipboardManager.instance.user.getAccount("flipboard")?.email

    init {
        val requiredReason = activity.getString(R.string.create_account_reason_required)
        val invalidReason = activity.getString(R.string.create_account_reason_invalid_email)
        currentEmailText.text = existingEmail
        newEmailText.addTextChangedListener( object : TextWatcherAdapter() {
            override fun afterTextChanged(editable: Editable) {
                with(editable.toString()) {
                    // A blank entry reports the required reason, and a malformed address or one
                    // equal to the current email reports the invalid reason. For example, typing
                    // the current address back in shows an error even though it is well formed.
                    newEmailLayout.error = when {
                        isBlank() -> requiredReason
                        !Patterns.EMAIL_ADDRESS.matcher(this).matches() -> invalidReason
                        this == existingEmail -> invalidReason
                        else -> null
                    }
                }
            }
        })
        passwordText.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(editable: Editable) {
                editable.toString().apply {
                    passwordLayout.error = if (isBlank()) requiredReason else null
                }
            }
        })

        // Added to each field after that field's validator, and watchers run in the order they
        // were added, so this one reads the errors just set.
        val textChangedListener = object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                updateSubmitState(newEmailText.text.isNotBlank()
                        && passwordText.text.isNotBlank()
                        && newEmailLayout.error == null
                        && passwordLayout.error == null)
            }
        }
        newEmailText.addTextChangedListener(textChangedListener)
        passwordText.addTextChangedListener(textChangedListener)

        // Submits from the keyboard's "done" action or the enter key once the form is valid
        val editorActionListener = TextView.OnEditorActionListener { _, actionId, event ->
            val shouldSubmit = newEmailText.text.isNotBlank()
                    && passwordText.text.isNotBlank()
                    && newEmailLayout.error == null
                    && passwordLayout.error == null
                    && (actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER)
            // Returning true consumes the action; returning false leaves the default handling in
            // place.
            if (shouldSubmit) {
                submitChange()
            }
            shouldSubmit
        }
        newEmailText.setOnEditorActionListener(editorActionListener)
        passwordText.setOnEditorActionListener(editorActionListener)

        submitButton.setOnClickListener { submitChange() }
        // The button starts disabled because both fields start empty.
        updateSubmitState(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        socialLoginHelper?.handleActivityResult(requestCode, resultCode, data)
    }

    private fun submitChange() {
        // Guards against a repeat submission; the button click and the keyboard action both go
        // through this check.
        if (!submitButton.isClickable) {
            return
        }
        ScreenUtil.hideKeyboard(activity, contentView)
        submitButton.showLoading(activity.getString(R.string.saving))
        val password = passwordText.text.toString()
        FlipboardManager.instance.flapClient.network.updateUserEmail(
                newEmailText.text.toString(),
                password)
                .subscribeIo()
                .observeOnMain()
                .doOnNext { result ->
                    if (result.success) {
                        // The response's service list replaces the stored accounts, so the email
                        // read next is the value the server now holds.
                        FlipboardManager.instance.user.updateAccounts(result.myServices)
                        val service = FlipboardManager.instance.user
                                .getAccount("flipboard")
                        val newEmail = service?.email
                        // Verification needs a helper and both the old and the new email; without
                        // any of these the activity simply closes.
                        if (socialLoginHelper != null && !existingEmail.isNullOrBlank() && !newEmail.isNullOrBlank()) {
                            socialLoginHelper.verifyEmail(existingEmail) {verified: Boolean ->
                                if (verified) {
                                    // When the old email verifies, a message with the new email
                                    // and password is shown, passing 3000, and the activity closes
                                    // in its callback.
                                    socialLoginHelper.showMessage(activity, newEmail,
                                            password, 3000) { activity.finish() }
                                } else {
                                    activity.finish()
                                }
                            }
                        } else {
                            activity.finish()
                        }
                    } else {
                        // Being offline takes precedence over the server's message, and a null or
                        // blank message falls back to a generic error.
                        val reason = when {
                            !FlipboardManager.instance.networkManager.isConnected() -> {
                                activity.getString(R.string.no_network_connection)
                            }
                            result.errormessage.isNullOrBlank() -> {
                                activity.getString(R.string.unknown_error)
                            }
                            else -> result.errormessage
                        }
                        activity.alertHelper.showError(reason)
                        // Restoring the button lets the user retry; on success it stays in the
                        // loading state because the activity finishes.
                        submitButton.hideLoading()
                    }
                }
                .doOnError { _ -> submitButton.hideLoading() }
                .subscribe(ObserverAdapter())
    }

    /**
     * Only the enabled flag and the colors change here; submitChange checks clickability on its
     * own.
     */
    private fun updateSubmitState(enabled: Boolean) {
        submitButton.isEnabled = enabled
        if (enabled) {
            submitButton.setTextColor(enabledTextColor)
            submitButton.setBackgroundTintColor(enabledBackgroundColor)
        } else {
            submitButton.setTextColor(disabledTextColor)
            submitButton.setBackgroundTintColor(disabledBackgroundColor)
        }
    }
}
