package core.json

import com.google.gson.Gson

object JsonHelper {
    private val gson = Gson()

    /** The object as JSON; null when it cannot be written. */
    @JvmStatic
    fun toJson(value: Any): String? = try {
        gson.toJson(value)
    } catch (e: RuntimeException) {
        null
    }
}
