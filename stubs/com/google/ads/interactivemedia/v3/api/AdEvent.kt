// Stand-in for the IMA SDK (not served): an event of a playing video ad. No ad is ever fetched here,
// so no events are raised by this build itself.
package com.google.ads.interactivemedia.v3.api

interface AdEvent {
    val type: AdEventType
    val adData: Map<String, String>?

    enum class AdEventType { STARTED, AD_PROGRESS }
}
