package core.json

import com.google.gson.Gson

/** JSON to and from objects, with one shared Gson. */
object JsonSerializer {
    @JvmField
    val gson = Gson()

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)

    @JvmStatic
    fun <T> fromJson(json: String?, type: Class<T>): T? = if (json == null) null else gson.fromJson(json, type)
}
