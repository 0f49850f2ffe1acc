package flipboard.util

import com.google.gson.Gson
import com.google.gson.JsonParseException
import flipboard.model.AdUnit

/** A section's ad hints (a JSON object with the ad unit id and its key-values) as an [AdUnit]. */
object AdHintsParser {
    private val gson = Gson()

    @JvmStatic
    fun parse(adHints: String): AdUnit? = try {
        gson.fromJson(adHints, AdUnit::class.java)?.takeIf { it.unit_id != null }
    } catch (e: JsonParseException) {
        ErrorReporter.report(e, "Bad ad hints: $adHints")
        null
    }
}
