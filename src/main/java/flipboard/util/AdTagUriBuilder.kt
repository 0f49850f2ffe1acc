/*
 * Turns a section's ad hints, an optional ad and optional brand-safety data into a VAST request
 * URL. The ad unit comes from AdHintsParser. The ad and brand-safety fields are gathered into a
 * key-value map, which becomes one encoded query parameter.
 */
package flipboard.util

import android.net.Uri
import flipboard.gui.board.BrandSafetyTargeting
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section

/** Builds the VAST ad tag URL (ad server video request) for a pre-roll ad before a section's video. */
object AdTagUriBuilder {
    private const val AD_SERVER = "https://pubads.g.doubleclick.net/gampad/ads"

    /** Null when the section names no ad unit in its ad hints. */
    @JvmStatic
    fun buildPrerollVideoAdTagUri(section: Section, item: FeedItem, ad: Ad?, brandSafety: BrandSafetyTargeting?): String? {
        val adUnit = section.meta.adHints?.let { AdHintsParser.parse(it) } ?: return null
        val unitId = adUnit.unit_id ?: return null
        val custom = LinkedHashMap<String, Any?>()
        // The ad unit's key-values go in first; a later put with the same key keeps that key's
        // position but replaces its value.
        adUnit.kvs?.let { custom.putAll(it) }
        custom["flint_ad_id"] = ad?.flint_ad_id
        custom["ad_type"] = ad?.ad_type
        custom["sub_type"] = ad?.sub_type
        if (brandSafety != null) {
            // An empty list joins to an empty string, and the cust_params filter drops it.
            custom["bs_tags"] = brandSafety.brandSafetyTags.joinToString(",")
            custom["bs_keywords"] = brandSafety.keywords.joinToString(",")
            custom["bs_adjacent"] = brandSafety.adjacentTopics.joinToString(",")
        }
        // The first content URL wins; if there is none and no source URL either, description_url
        // is sent empty.
        val pageUrl = brandSafety?.contentUrls?.firstOrNull() ?: item.sourceURL
        // cust_params drops null and empty values: kvs {pos=top} plus flint_ad_id 42, with
        // everything else null, gives pos=top&flint_ad_id=42, encoded as a single value. The
        // correlator changes on every call.
        return Uri.parse(AD_SERVER).buildUpon()
                .appendQueryParameter("iu", unitId)
                .appendQueryParameter("sz", "640x480")
                .appendQueryParameter("gdfp_req", "1")
                .appendQueryParameter("env", "vp")
                .appendQueryParameter("output", "vast")
                .appendQueryParameter("unviewed_position_start", "1")
                .appendQueryParameter("description_url", pageUrl.orEmpty())
                .appendQueryParameter("correlator", System.currentTimeMillis().toString())
                .appendQueryParameter("cust_params", custom.entries.filter { it.value != null && it.value.toString().isNotEmpty() }
                        .joinToString("&") { "${it.key}=${it.value}" })
                .build().toString()
    }
}
