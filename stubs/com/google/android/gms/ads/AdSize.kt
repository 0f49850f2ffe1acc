// Stand-in for Google Mobile Ads (not served): an ad size in dp.
package com.google.android.gms.ads

class AdSize(val width: Int, val height: Int)
