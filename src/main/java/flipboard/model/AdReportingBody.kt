package flipboard.model

/** What a user's ad report says about the ad. */
class AdReportingBody(
    val title: String?,
    val excerpt: String?,
    val advertiser: String?,
    val customAdapter: String?,
    val imageURL: String?,
    val revenue: String?,
    val views: String?,
    val flintAdId: String?,
    val orderId: String?,
    val adPlacement: String?
) {
    val wrapper: AdReportingBodyFlapWrapper get() = AdReportingBodyFlapWrapper(this)

    override fun toString() =
        "AdReportingBody(title=$title, advertiser=$advertiser, adapter=$customAdapter, flintAdId=$flintAdId, orderId=$orderId, placement=$adPlacement)"
}

/** The body of the report request: the server expects the report under "ad_data". */
class AdReportingBodyFlapWrapper(@JvmField val ad_data: AdReportingBody)
