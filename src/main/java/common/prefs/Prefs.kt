package common.prefs

import android.content.SharedPreferences

/** The stored string for [key], or null when none is stored. */
fun SharedPreferences.readString(key: String): String? = getString(key, null)
