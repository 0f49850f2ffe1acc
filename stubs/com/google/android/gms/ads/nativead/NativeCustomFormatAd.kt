// Stand-in for Google Mobile Ads (not served): a custom-format native ad. Nothing here creates one.
package com.google.android.gms.ads.nativead

import android.view.View

interface NativeCustomFormatAd {
    val customFormatId: String?
    val availableAssetNames: List<String>
    val displayOpenMeasurement: DisplayOpenMeasurement?
    fun getText(assetName: String): CharSequence?

    interface DisplayOpenMeasurement {
        fun setView(view: View)
        fun start(): Boolean
    }
}
