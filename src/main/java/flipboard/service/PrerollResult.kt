package flipboard.service

import flipboard.toolbox.usage.UsageEvent.PrerollReason

/** Whether a pre-roll ad plays, why, and the ad tag to play. */
class PrerollResult(val reason: PrerollReason) {
    var adTagUri: String? = null
}
