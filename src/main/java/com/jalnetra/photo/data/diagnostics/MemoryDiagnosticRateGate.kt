/*
 * Throttles memory diagnostics with a minimum sampling interval and a per-window event cap.
 */
package com.jalnetra.photo.data.diagnostics

class MemoryDiagnosticRateGate {
    private var lastSample: Long? = null
    private var eventWindow: Long? = null
    private var events = 0

    @Synchronized fun sample(now: Long, high: Boolean): Boolean {
        val interval = if (high) 15_000L else 60_000L
        val previous = lastSample
        // Rejected calls keep the old time, e.g. last 10_000, now 20_000, high gives false.
        if (previous != null && now - previous < interval) return false
        lastSample = now
        return true
    }

    // Allows at most 24 events per 60-second window.
    @Synchronized fun event(now: Long): Boolean {
        val window = eventWindow
        // Fixed window: it restarts only once 60 seconds pass since its start, not per event.
        if (window == null || now - window >= 60_000L) {
            eventWindow = now
            events = 0
        }
        if (events >= 24) return false
        events += 1
        return true
    }
}
