// Stand-in for Google Mobile Ads (not served): describes the ad network that served an ad.
package com.google.android.gms.ads

interface ResponseInfo {
    val mediationAdapterClassName: String?
}
