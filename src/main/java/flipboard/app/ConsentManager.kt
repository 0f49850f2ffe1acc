package flipboard.app

import android.app.Activity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.service.AppPreferences
import java.util.Locale
import java.util.concurrent.TimeUnit

/** Privacy choices the ad requests carry. */
object ConsentManager {
    /** IAB US-privacy string ("1" + notice given + opted out of sale + LSPA), null outside the US. */
    @JvmStatic
    fun usPrivacyString(): String? {
        if (!CcpaConsentManager.isEnabled()) return null
        return "1Y" + (if (CcpaConsentManager.hasOptedOut()) "Y" else "N") + "N"
    }
}

/** EU consent to personalised ads: asked once, asked again when the answer is over 13 months old. */
object GdprConsentManager {
    private const val KEY_ANSWER = "gdpr_consent_given"
    private const val KEY_TIME = "gdpr_consent_time"
    private val MAX_AGE = TimeUnit.DAYS.toMillis(395)
    private val EEA = setOf("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
        "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH")

    private val prefs get() = AppPreferences.getSharedPreferences()

    @JvmStatic
    fun isEnabled(): Boolean = Locale.getDefault().country.uppercase(Locale.ROOT) in EEA

    /** Shows the prompt when consent was never given or refused; true when shown. */
    @JvmStatic
    fun showConsentPromptIfNeeded(activity: Activity): Boolean = showConsentPrompt(activity, false)

    /** Like [showConsentPromptIfNeeded]; [renewExpired] also asks again when the answer has expired. */
    @JvmStatic
    fun showConsentPrompt(activity: Activity, renewExpired: Boolean): Boolean {
        if (!isEnabled() || activity.isFinishing) return false
        val answeredAt = prefs.getLong(KEY_TIME, 0L)
        val expired = System.currentTimeMillis() - answeredAt > MAX_AGE
        if (prefs.contains(KEY_ANSWER) && !(renewExpired && expired)) return false
        show(activity)
        return true
    }

    /** Asks for consent (also from settings) and stores the answer with its time. */
    @JvmStatic
    fun show(activity: Activity) {
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.consent_manage)
            .setMessage(R.string.gdpr_consent_message)
            .setCancelable(false)
            .setPositiveButton(R.string.gdpr_consent_accept) { _, _ -> store(true) }
            .setNegativeButton(R.string.gdpr_consent_decline) { _, _ -> store(false) }
            .show()
    }

    private fun store(given: Boolean) =
        prefs.edit().putBoolean(KEY_ANSWER, given).putLong(KEY_TIME, System.currentTimeMillis()).apply()
}

/** California users' "do not sell my personal information" choice. */
object CcpaConsentManager {
    private const val KEY_OPT_OUT = "ccpa_opted_out"

    @JvmStatic
    fun isEnabled(): Boolean = Locale.getDefault().country.equals("US", ignoreCase = true)

    fun hasOptedOut(): Boolean = AppPreferences.getSharedPreferences().getBoolean(KEY_OPT_OUT, false)

    @JvmStatic
    fun show(activity: Activity) {
        val checked = booleanArrayOf(hasOptedOut())
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.manage_ccpa_title)
            .setMultiChoiceItems(arrayOf(activity.getString(R.string.ccpa_do_not_sell)), checked) { _, _, isChecked ->
                checked[0] = isChecked
            }
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok) { _, _ ->
                AppPreferences.getSharedPreferences().edit().putBoolean(KEY_OPT_OUT, checked[0]).apply()
            }
            .show()
    }
}
