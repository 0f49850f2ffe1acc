/*
 * Fetches a section's feed through the flap client's refreshFeeds call and parses the streamed
 * JSON into that same Section object. Parsing replaces its items and merges in sidebar groups and
 * metadata. load is the Observable form, run on the IO scheduler; updateSection subscribes to it
 * and posts a SectionRemoteEvent once it succeeds. The parser reads one top-level JSON value after
 * another until the document ends.
 */
package flipboard.service

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.JsonParser
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.Reader

/** Loads sections' feeds from the server's updateFeed endpoint into the sections. */
object SectionUpdater {
    /**
     * One shared instance for all parses; Gson instances are thread-safe, so loads running at the
     * same time on the IO scheduler can use it.
     */
    private val gson = Gson()

    /** Fetches the feed (10 items when limited, else 30) into the section, off the main thread. */
    @JvmStatic
    fun load(section: Section, limit: Boolean): Observable<Section> =
        FlipboardManager.instance.flapClient.network
            .refreshFeeds(section.remoteId, false, if (limit) 10 else 30, null, false, emptyMap(), "".toRequestBody())
            .map { body -> body.use { parseInto(section, it.charStream()) }; section }
            .subscribeOn(Schedulers.io())

    /** Refreshes the section and announces it on the service bus when done. */
    fun updateSection(section: Section, showProgress: Boolean, fromUserAction: Boolean, limit: Boolean = false) {
        Log.d("SectionUpdater", "update ${section.remoteId} progress=$showProgress user=$fromUserAction")
        // Subscribing is what starts the request. A failure is only logged and posts no event;
        // showProgress and fromUserAction reach nothing but the log line.
        load(section, limit).subscribe(
            { ServiceEventBus.eventBus.post(SectionRemoteEvent(FlipboardManager.instance.user, section.remoteId)) },
            { Log.w("SectionUpdater", "update of ${section.remoteId} failed", it) })
    }

    /**
     * The feed comes as a stream of JSON values: item arrays, single items, or objects with
     * "items", "sidebarGroups" and "metadata".
     */
    internal fun parseInto(section: Section, reader: Reader) {
        val items = ArrayList<FeedItem>()
        // Lenient mode lets the reader accept several top-level values in a row.
        val json = JsonReader(reader).apply { isLenient = true }
        while (json.peek() != JsonToken.END_DOCUMENT) {
            // Reads exactly one top-level value and leaves the reader at the next, so the loop
            // moves forward on each pass.
            @Suppress("DEPRECATION") val value: JsonElement = JsonParser().parse(json)
            when {
                // Each array element becomes a FeedItem; top-level primitives match no branch and
                // are skipped.
                value.isJsonArray -> value.asJsonArray.forEach { items += gson.fromJson(it, FeedItem::class.java) }
                value.isJsonObject -> readObject(section, value.asJsonObject, items)
            }
        }
        // Items are replaced outright, so a stream with no items empties the section; sidebar and
        // metadata change only when present.
        section.items = items
    }

    private fun readObject(section: Section, obj: JsonObject, items: MutableList<FeedItem>) {
        // An object with "type" and "id" but no "items" is a single item; once it also has "items"
        // it is read as a container.
        if (obj.has("type") && obj.has("id") && !obj.has("items")) {
            items += gson.fromJson(obj, FeedItem::class.java)
            return
        }
        // getAsJsonArray gives null for a missing member, so absent keys are skipped.
        obj.getAsJsonArray("items")?.forEach { items += gson.fromJson(it, FeedItem::class.java) }
        obj.getAsJsonArray("sidebarGroups")?.let {
            section.setSidebarGroups(gson.fromJson(it, object : TypeToken<List<SidebarGroup>>() {}.type))
        }
        obj.getAsJsonObject("metadata")?.let { meta ->
            val parsed = gson.fromJson(meta, Section.Meta::class.java)
            // String and object fields overwrite only when present, so a later partial metadata
            // object keeps earlier values.
            section.meta.apply {
                parsed.magazineTarget?.let { magazineTarget = it }
                parsed.rootTopic?.let { rootTopic = it }
                parsed.adHints?.let { adHints = it }
                parsed.authorDisplayName?.let { authorDisplayName = it }
                parsed.authorUserId?.let { authorUserId = it }
                parsed.ownerItem?.let { ownerItem = it }
                parsed.profileSectionLink?.let { profileSectionLink = it }
                // Copied into a mutable list, since Section.removeContributor removes from and
                // adds to it.
                parsed.contributors?.let { contributors = it.toMutableList() }
                parsed.metrics?.let { metrics = it }
                parsed.alternateTitle?.let { alternateTitle = it }
                community = parsed.community ?: community
                // These three booleans are always overwritten: a missing key reads as false.
                restricted = parsed.restricted
                noAds = parsed.noAds
                personalizable = parsed.personalizable
                if (meta.has("dynamicFeed")) dynamicFeed = parsed.dynamicFeed
            }
        }
    }
}
