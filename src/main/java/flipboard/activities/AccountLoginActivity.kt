/*
 * Login and account-creation form, built in code. launch packs the options into extras and
 * registers a callback that turns the result code and the completed extra into an
 * AccountLoginResult. submit validates the fields, then runs connect or login on the io scheduler.
 * onResponse makes the returned user the logged-in user, logs a usage event and closes with
 * RESULT_OK. Only one call runs at a time: the request field blocks submit until the call ends,
 * and onDestroy disposes it.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

/** How a login screen ended: [isCompleted] is false when the user backed out. */
class AccountLoginResult(val resultCode: Int, val isCompleted: Boolean) {
    /**
     * Only RESULT_OK counts. "Not now" closes with RESULT_CANCELED but completed, so that outcome
     * is completed without being successful.
     */
    val isSuccessful: Boolean get() = resultCode == Activity.RESULT_OK
}

/** Prefills the login form. */
class LoginOptions(val email: String?)

/**
 * Log in to an account, or create one, against the content server. Success makes the account the
 * app's user; "Not now" (first launch only) ends the screen as completed without an account.
 */
class AccountLoginActivity : BaseActivity() {
    /**
     * EXTRA_NAV_FROM uses the same key that BaseActivity reads in getNavSource.
     */
    companion object {
        private const val EXTRA_NAV_FROM = "flipboard_nav_from"
        private const val EXTRA_EMAIL = "extra_email"
        private const val EXTRA_LOGIN_ONLY = "extra_login_only"
        private const val EXTRA_FIRST_LAUNCH = "extra_first_launch"
        private const val EXTRA_FROM_BRIEFING = "extra_initialized_from_briefing"
        private const val EXTRA_FORGET_ACCOUNT = "extra_forget_current_account"
        private const val EXTRA_FOR_ACTION = "extra_login_for_action"
        /**
         * Set on the result intent by close. launch reads it back, and it defaults to false when
         * the screen returns no data, as after a system back.
         */
        private const val EXTRA_COMPLETED = "extra_completed"

        /**
         * Opens the screen; [onResult] gets the outcome when it closes. [fromFirstLaunch] offers
         * "Not now"; [forActionInProgress] says an action waits for the login.
         */
        @JvmStatic
        fun launch(activity: FlipboardActivity, navFrom: String?, options: LoginOptions?, loginOnly: Boolean,
                   fromFirstLaunch: Boolean, initializedFromBriefing: Boolean, forgetCurrentAccount: Boolean,
                   forActionInProgress: Boolean, requestCode: Int, onResult: (AccountLoginResult) -> Unit) {
            val intent = Intent(activity, AccountLoginActivity::class.java)
                    .putExtra(EXTRA_NAV_FROM, navFrom)
                    .putExtra(EXTRA_EMAIL, options?.email)
                    .putExtra(EXTRA_LOGIN_ONLY, loginOnly)
                    .putExtra(EXTRA_FIRST_LAUNCH, fromFirstLaunch)
                    .putExtra(EXTRA_FROM_BRIEFING, initializedFromBriefing)
                    .putExtra(EXTRA_FORGET_ACCOUNT, forgetCurrentAccount)
                    .putExtra(EXTRA_FOR_ACTION, forActionInProgress)
            // The callback runs when this screen finishes; a missing result intent means not
            // completed.
            activity.startActivityFromPreference(intent, requestCode) { _, resultCode, data ->
                onResult(AccountLoginResult(resultCode, data?.getBooleanExtra(EXTRA_COMPLETED, false) ?: false))
            }
        }
    }

    private lateinit var nameText: EditText
    private lateinit var emailText: EditText
    private lateinit var passwordText: EditText
    private lateinit var errorText: TextView
    private lateinit var submitButton: Button
    private lateinit var switchButton: Button
    /**
     * True shows the name field and sends connect instead of login; it survives recreation through
     * onSaveInstanceState.
     */
    private var createMode = false
    /**
     * The call in flight; while it is non-null, submit does nothing.
     */
    private var request: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Turns off BaseActivity's onStart redirect, so this screen stays up during first launch
        // instead of handing over to the category picker.
        redirectToFirstLaunch = false
        super.onCreate(savedInstanceState)
        // A missing extra counts as login only, which hides the create switch.
        val loginOnly = intent.getBooleanExtra(EXTRA_LOGIN_ONLY, true)
        // Login-only always forces login mode. Otherwise a saved mode wins, and a fresh start
        // opens in create mode.
        createMode = !loginOnly && savedInstanceState?.getBoolean("create_mode") ?: !loginOnly
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (24 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        // Each field is appended to root as it is made, so the call order is the on-screen order.
        fun field(hint: Int, type: Int) = EditText(this).apply {
            setHint(hint)
            inputType = type
            root.addView(this)
        }
        // A heading that says an action is waiting on this login.
        if (intent.getBooleanExtra(EXTRA_FOR_ACTION, false)) {
            root.addView(TextView(this).apply { setText(R.string.account_login_to_continue) })
        }
        nameText = field(R.string.account_login_name_hint, InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
        emailText = field(R.string.account_login_email_hint, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        passwordText = field(R.string.account_login_password_hint, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        intent.getStringExtra(EXTRA_EMAIL)?.let { emailText.setText(it) }
        // Hidden until showError reveals it; hidden again when a request starts.
        errorText = TextView(this).apply { visibility = View.GONE; root.addView(this) }
        submitButton = Button(this).apply { setOnClickListener { submit() }; root.addView(this) }
        switchButton = Button(this).apply {
            // Login-only screens cannot switch to account creation.
            visibility = if (loginOnly) View.GONE else View.VISIBLE
            setOnClickListener { createMode = !createMode; updateMode() }
            root.addView(this)
        }
        // "Not now" closes as canceled but completed, so the caller can carry on without an
        // account.
        if (intent.getBooleanExtra(EXTRA_FIRST_LAUNCH, false)) {
            root.addView(Button(this).apply {
                setText(R.string.account_login_not_now)
                setOnClickListener { close(Activity.RESULT_CANCELED, completed = true) }
            })
        }
        setContentView(root)
        // Applies the texts and name visibility for the initial mode; every change to createMode
        // must be followed by updateMode.
        updateMode()
    }

    private fun updateMode() {
        nameText.visibility = if (createMode) View.VISIBLE else View.GONE
        submitButton.setText(if (createMode) R.string.account_login_create else R.string.account_login_submit)
        switchButton.setText(if (createMode) R.string.account_login_have_account else R.string.account_login_need_account)
        setTitle(if (createMode) R.string.account_login_create else R.string.account_login_submit)
    }

    private fun showError(message: String) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
    }

    private fun submit() {
        val email = emailText.text.toString().trim()
        val password = passwordText.text.toString()
        val name = nameText.text.toString().trim()
        when {
            // Email and password are always required, and name only when creating. The email
            // format is checked only in create mode, so a login sends any non-empty email to the
            // server.
            email.isEmpty() || password.isEmpty() || (createMode && name.isEmpty()) ->
                return showError(getString(R.string.account_login_fields_required))
            createMode && !Patterns.EMAIL_ADDRESS.matcher(email).matches() ->
                return showError(getString(R.string.account_login_invalid_email))
        }
        // A second tap while a call runs is ignored; the button is also disabled below.
        if (request != null) return
        errorText.visibility = View.GONE
        submitButton.isEnabled = false
        val network = FlipboardManager.instance.flapClient.network
        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM)
        // Create mode calls connect with the name and nav source; login passes the
        // forget-current-account flag.
        val call: Observable<UserInfo> = if (createMode) network.connect(email, name, password, null, navFrom, null)
        else network.login(email, password, intent.getBooleanExtra(EXTRA_FORGET_ACCOUNT, false))
        // Network work runs on io and callbacks on main, so views can be touched. The disposable
        // is kept so that onDestroy can cancel it.
        request = call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ info -> onResponse(info, navFrom) }, {
                    // A failure resets the guard and the button so the user can retry. The message
                    // tells a failed login apart from no connection.
                    request = null
                    submitButton.isEnabled = true
                    showError(getString(if (FlipboardManager.instance.networkManager.isConnected()) R.string.account_login_failed else R.string.no_network_connection))
                })
    }

    private fun onResponse(info: UserInfo, navFrom: String?) {
        // Re-enables the form first, because a refused login shows an error and leaves the screen
        // open.
        request = null
        submitButton.isEnabled = true
        val uid = info.userid
        // The server can answer yet refuse; a missing userid is treated the same way. A blank
        // server message falls back to the generic text.
        if (!info.success || uid == null) {
            return showError(info.errormessage?.takeIf { it.isNotBlank() } ?: getString(R.string.account_login_failed))
        }
        // Linked services and push settings are stored on the new user before it becomes the
        // logged-in user.
        val user = User(uid)
        user.updateAccounts(info.myServices)
        user.savePushNotificationSettings(info.pushNotificationSettings)
        FlipboardManager.instance.setLoggedInUser(user)
        // Logged only on success: an exit event with success 1 and whether a new or an existing
        // account was used.
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, getPageName())
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.success, 1)
                .set(UsageEvent.CommonEventData.method, if (createMode) UsageEvent.MethodEventData.new_user else UsageEvent.MethodEventData.existing_user)
                .submit()
        // RESULT_OK with completed true, so the caller's isSuccessful is true.
        close(Activity.RESULT_OK, completed = true)
    }

    /**
     * Every in-screen exit goes through here, so the completed flag is always attached to the
     * result.
     */
    private fun close(resultCode: Int, completed: Boolean) {
        setResult(resultCode, Intent().putExtra(EXTRA_COMPLETED, completed))
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate, but only when the screen may switch modes.
        outState.putBoolean("create_mode", createMode)
    }

    override fun onDestroy() {
        // Cancels a pending call so its callbacks do not touch a destroyed screen.
        request?.dispose()
        super.onDestroy()
    }

    /**
     * Also sent as the type of the exit usage event.
     */
    override fun getPageName() = "account_login"
}
