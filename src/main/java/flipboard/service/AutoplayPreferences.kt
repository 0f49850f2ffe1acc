package flipboard.service

/** The "autoplay videos in feeds" setting. */
object AutoplayPreferences {
    fun isEnabled() = AppPreferences.getSharedPreferences().getBoolean("pref_key_autoplay_video_in_feeds", true)
}
