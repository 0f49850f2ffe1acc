// Stand-in for Google Mobile Ads (not served): a loaded native ad. Nothing here creates one.
package com.google.android.gms.ads.nativead

import com.google.android.gms.ads.ResponseInfo

interface NativeAd {
    val advertiser: String?
    val responseInfo: ResponseInfo?
}
