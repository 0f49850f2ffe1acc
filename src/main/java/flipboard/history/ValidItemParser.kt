package flipboard.history

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import flipboard.model.FeedItem
import flipboard.model.ValidItem

/** Reads a stored `valid_item` JSON value; a missing or empty value gives an empty item. */
class ValidItemParser {
    private val gson = Gson()
    private val type = object : TypeToken<ValidItem<FeedItem>>() {}.type

    fun parse(json: String?): ValidItem<FeedItem> =
            json?.let { gson.fromJson<ValidItem<FeedItem>>(it, type) } ?: ValidItem()
}
