package flipboard.io

import android.content.Context
import android.content.SharedPreferences
import core.json.JsonSerializer
import flipboard.service.FlipboardManager
import java.lang.reflect.Type

/** Key/value store on the device; each value is kept as JSON. */
class JsonStore(private val name: String) {
    // Looked up on each use: the app (and under tests, each test's app) owns the file.
    private val prefs: SharedPreferences
        get() = FlipboardManager.instance.appContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getAll(): Map<String, Any?> = prefs.all

    fun clear() = prefs.edit().clear().apply()

    fun remove(key: String) = prefs.edit().remove(key).apply()

    fun put(key: String, value: Any) = prefs.edit().putString(key, JsonSerializer.toJson(value)).apply()

    fun getByType(key: String, type: Type): Any? =
        prefs.getString(key, null)?.let { JsonSerializer.gson.fromJson<Any?>(it, type) }

    fun <T> get(key: String, type: Class<T>?): T? =
        if (type == null) null else prefs.getString(key, null)?.let { JsonSerializer.fromJson(it, type) }
}

val favoritesStore = JsonStore("favorites_store")
