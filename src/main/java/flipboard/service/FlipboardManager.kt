package flipboard.service

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import flipboard.model.ConfigService
import flipboard.model.FirstRunSection
import java.util.concurrent.Executors

/**
 * The app's central state: the signed-in (or anonymous) user, the server clients, first-launch
 * state and the threads work runs on. One instance, made by the Application.
 */
class FlipboardManager(app: Application) {
    val appContext: Context = app.applicationContext
    val sharedPrefs: SharedPreferences get() = AppPreferences.getSharedPreferences()
    val resources: Resources get() = appContext.resources
    val flapClient = FlapClient(this)
    val apiClient = ApiClient(this)
    val networkManager = NetworkManager(appContext)
    val defaultTypeface: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    val versionName: String
    val buildNumber: Int
    /** The resumed activity, if any. */
    var activity: Activity? = null
        private set
    var user: User
    var accountSetupPending = false
    /** Something to do once the user is back from login or first launch. */
    var pendingAction: Runnable? = null
    var isLimitAdTracking = false
    val isDemoMode = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private val background = Executors.newCachedThreadPool()
    private val analytics = Analytics()
    private val mediaDownloadSettings = MediaDownloadSettings()

    /** The categories picked on first launch, kept in the prefs across restarts. */
    val selectedSections: MutableSet<FirstRunSection> = object : LinkedHashSet<FirstRunSection>() {
        override fun add(element: FirstRunSection) = super.add(element).also { if (it) saveSelected(this) }
        override fun remove(element: FirstRunSection) = super.remove(element).also { if (it) saveSelected(this) }
        override fun clear() = super.clear().also { saveSelected(this) }
    }

    init {
        instance = this
        val info = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        versionName = info.versionName ?: "0"
        @Suppress("DEPRECATION")
        buildNumber = info.versionCode
        user = User.load(sharedPrefs)
        sharedPrefs.getString(KEY_SELECTED, null)?.let { json ->
            val list: List<FirstRunSection>? = Gson().fromJson(json, object : TypeToken<List<FirstRunSection>>() {}.type)
            list?.let { selectedSections.addAll(it) }
        }
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(a: Activity) { activity = a }
            override fun onActivityPaused(a: Activity) { if (activity === a) activity = null }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    private fun saveSelected(set: Set<FirstRunSection>) =
        sharedPrefs.edit().putString(KEY_SELECTED, Gson().toJson(ArrayList(set))).apply()

    fun isFirstLaunch() = sharedPrefs.getBoolean(KEY_FIRST_LAUNCH, true)

    /** Ends first launch: the picked categories become followed sections of the user. */
    fun completeFirstLaunch() {
        selectedSections.forEach { user.addSection(Section(it.remoteid, "topic", it.title, "flipboard", it.imageURL, false)) }
        user.save(sharedPrefs)
        sharedPrefs.edit().putBoolean(KEY_FIRST_LAUNCH, false).apply()
    }

    /** Makes sure an anonymous user exists before anything is followed without an account. */
    fun prepareAnonymousUser() {
        if (!user.isLoggedIn()) {
            user = User(User.ANONYMOUS_UID).also { it.save(sharedPrefs) }
        }
    }

    /** Replaces the user after a login; the new user is stored at once. */
    fun setLoggedInUser(newUser: User) {
        user = newUser
        common.events.SessionEvents.getInstance().post(newUser)
        newUser.save(sharedPrefs)
        ServiceEventBus.eventBus.post(FollowingChanged(newUser.coverStories))
    }

    /** Whether Get Started on first launch skips the account screen (server config). */
    fun shouldSkipLogin() = AccountService.config.firstLaunchSkipLogin

    fun isTablet() = resources.configuration.smallestScreenWidthDp >= 600

    fun isLargeTablet() = resources.configuration.smallestScreenWidthDp >= 720 ||
            (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE

    fun isFullBleedPaddingEnabled() = !isTablet()

    fun requireDesktopLite() = false

    fun isDeveloperBuild() = appContext.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0

    /** A purchase check: nothing is bought in this app, so the answer is always "not paid". */
    fun isPremiumUser() = false

    fun isBriefingPlus() = false

    /** Home is replaced by another product only when the server config says so. */
    fun shouldRedirectHome() = AccountService.config.serviceDisabled

    fun getConfigService(id: String): ConfigService =
        AccountService.config.services?.firstOrNull { it.id == id } ?: ConfigService(id)

    fun getMediaDownloadSettings() = mediaDownloadSettings

    fun getPushNotificationSettingTitle(setting: String): CharSequence? =
        AccountService.config.pushNotificationSettingTitles?.get(setting) ?: setting

    fun eventBus() = ServiceEventBus.eventBus

    fun analytics() = analytics

    /** "5.12.3" as a number that sorts like the version: 51203. */
    fun versionCode(version: String): Int =
        version.split('.').take(3).map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
            .let { it + List(3 - it.size) { 0 } }.fold(0) { acc, part -> acc * 100 + part }

    fun runOnUiThread(task: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else mainHandler.post(task)
    }

    fun runInBackground(task: Runnable) {
        background.execute(task)
    }

    /** Signs out on the server, then starts over as an anonymous user on the launch screen. */
    fun logout(activity: FragmentActivity?) {
        if (user.isLoggedIn()) {
            flapClient.network.logout().subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .subscribe({}, { Log.w(TAG, "logout request failed", it) })
        }
        reset(activity)
    }

    /** Drops the user and all stored state, then restarts at the launch screen. */
    fun reset(activity: FragmentActivity?) {
        // The server address is a setting of the installation, not of the user: it survives.
        val server = sharedPrefs.getString(FlapClient.KEY_SERVER_URL, null)
        sharedPrefs.edit().clear().putString(FlapClient.KEY_SERVER_URL, server).apply()
        AppPreferences.userPreferences().edit().clear().apply()
        selectedSections.clear()
        user = User(User.ANONYMOUS_UID)
        common.events.SessionEvents.getInstance().post(user)
        activity?.let {
            val intent = it.packageManager.getLaunchIntentForPackage(it.packageName) ?: return
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK)
            it.startActivity(intent)
            it.finish()
        }
    }

    /** Event log for the analytics backend; here it goes to the system log. */
    class Analytics {
        fun logEvent(name: String, params: Bundle?) {
            Log.d(TAG, "analytics $name ${params ?: ""}")
        }
    }

    /** Which media the app downloads on its own ("enabled", "ondemand", ...). */
    inner class MediaDownloadSettings {
        fun getModeKey(): String? = sharedPrefs.getString("mobile_data", "enabled")
        fun setModeKey(key: String) = sharedPrefs.edit().putString("mobile_data", key).apply()
    }

    companion object {
        private const val TAG = "FlipboardManager"
        private const val KEY_FIRST_LAUNCH = "first_launch"
        private const val KEY_SELECTED = "first_launch_selected_sections"

        @JvmStatic
        lateinit var instance: FlipboardManager
            private set
    }
}
