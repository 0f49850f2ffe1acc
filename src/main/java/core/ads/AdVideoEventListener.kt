package core.ads

/** Playback milestones of a video ad, reported on the main thread. */
interface AdVideoEventListener {
    fun onStart(position: Float, videoDuration: Float)
    fun onImpression()
    fun onFirstQuartile()
    fun onMidpoint()
    fun onThirdQuartile()
    fun onComplete()
    fun onExpand()
}
