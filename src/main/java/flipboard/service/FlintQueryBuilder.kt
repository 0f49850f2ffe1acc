/*
 * Turns an ad request's values into a URL-encoded query string with Android's Uri.Builder. Four
 * parameters always appear, the ten optional ones only when non-null, and the params map comes
 * last, with every value turned to text by toString.
 */
package flipboard.service

import android.net.Uri

/** Builds the query string of an ad request to the ad server. */
object FlintQueryBuilder {
    fun build(
        sectionId: String, pageKey: String?, impressionId: String?, pageIndex: Int,
        lastAdId: Any?, lastAdPosition: Any?, lastAdType: Any?, itemIds: Any?, partnerId: Any?, referrer: Any?, contentType: Any?,
        limitAdTracking: Boolean, isVideo: Boolean, params: Map<String, Any>, rawRequestType: String? = null
    ): String {
        // A builder with no scheme or path serves only to encode the pairs; encodedQuery then
        // yields just the text after the '?'.
        val query = Uri.Builder()
            .appendQueryParameter("section_id", sectionId)
            .appendQueryParameter("page_index", pageIndex.toString())
            .appendQueryParameter("limit_ad_tracking", limitAdTracking.toString())
            .appendQueryParameter("video", isVideo.toString())
        // A null value is left out rather than sent as "null": pageKey null with impressionId "x"
        // adds only impression_id=x.
        listOf("page_key" to pageKey, "impression_id" to impressionId, "last_ad_id" to lastAdId, "last_ad_position" to lastAdPosition,
            "last_ad_type" to lastAdType, "item_ids" to itemIds, "partner_id" to partnerId, "referrer" to referrer,
            "content_type" to contentType, "request_type" to rawRequestType)
            .forEach { (key, value) -> if (value != null) query.appendQueryParameter(key, value.toString()) }
        // Appended, not merged: a params key such as "section_id" produces that parameter a second
        // time.
        params.forEach { (key, value) -> query.appendQueryParameter(key, value.toString()) }
        return query.build().encodedQuery.orEmpty()
    }
}
