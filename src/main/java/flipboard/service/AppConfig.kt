/*
 * Holds server config values as mutable public fields with built-in defaults. A fresh instance
 * serves until a parsed server copy replaces it, and because the class has a no-argument
 * constructor, Gson keeps these defaults for keys the JSON leaves out.
 */
package flipboard.service

import flipboard.model.ConfigService

/** The app config the server publishes as static file config.json; defaults until it is loaded. */
class AppConfig {
    @JvmField var adInsertionRange = 8
    @JvmField var adInsertionRangeNGL = 8
    @JvmField var adPrep = 2
    @JvmField var adPrepNGL = 2
    @JvmField var disableAdReportButton = false
    @JvmField var disableAdReportAttachmentUpload = false
    @JvmField var adBrandSafetyMinAppVersion: String? = null
    @JvmField var prerollVideoMinAppVersion: String? = null
    @JvmField var prerollVideoAdMinContentDuration = 30L
    @JvmField var prerollVideoAdPacingMinSecondsBetweenAds = 120L
    @JvmField var prerollVideoAdPacingPercentToCallAd = 50
    @JvmField var historyMaxItemCount = 500
    @JvmField var maxFavoritesCount = 30
    @JvmField var defaultMagazineImageURLString = ""
    @JvmField var privacyPolicyURLString: String? = null
    @JvmField var maxNumberEmailsPerLookupRequest = 100
    @JvmField var firstLaunchSkipLogin = false
    @JvmField var serviceDisabled = false
    @JvmField var services: List<ConfigService>? = null
    @JvmField var pushNotificationSettingTitles: Map<String, String>? = null
    @JvmField var pushNotificationSettingsGrouped: PushNotificationSettingsGrouped? = null

    /**
     * Java-style getter beside the public field; both read the same value.
     */
    fun getMaxNumberEmailsPerLookupRequest() = maxNumberEmailsPerLookupRequest

    /** Push setting names per group title key. */
    class PushNotificationSettingsGrouped {
        /**
         * Maps a group key to setting names; it is null until loaded from JSON, and
         * getSettingsForGroup returns null then and for an unknown group.
         */
        @JvmField var groups: Map<String, List<String>>? = null
        fun getSettingsForGroup(group: String): List<String>? = groups?.get(group)
    }
}
