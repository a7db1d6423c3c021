/*
 * Counts requests deferred while a batch is open. begin opens the batch and zeroes the count,
 * defer counts only while the batch is open, and end closes it and returns the count.
 */
package com.jalnetra.photo.ui.home

internal class MediaScanBatchGate {
    var active = false
        private set

    var deferredRequests = 0
        private set

    fun begin() {
        active = true
        deferredRequests = 0
    }

    fun defer(): Boolean {
        if (!active) return false
        deferredRequests++
        return true
    }

    fun end(): Int {
        active = false
        // The count is reset after it is read, so a second end with no begin in between returns 0.
        return deferredRequests.also { deferredRequests = 0 }
    }
}
