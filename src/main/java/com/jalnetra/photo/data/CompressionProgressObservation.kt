/*
 * Records periodic progress samples of one compression run and reports how long ago progress,
 * output size and sampling last changed.
 */
package com.jalnetra.photo.data

import kotlin.math.max

internal class CompressionProgressObservation(private val startedAt: Long) {
    private var sampledAt = startedAt
    private var progressAt = startedAt
    private var growthAt = startedAt
    private var progress = 0
    private var bytes = 0L
    private var samples = 0
    private var lastGap = 0L
    private var maxGap = 0L
    private var state = "unknown"

    fun sample(now: Long, progress: Int, bytes: Long, appState: String) {
        lastGap = (now - sampledAt).coerceAtLeast(0L)
        maxGap = max(maxGap, lastGap)
        // These timestamps move only when the value changes, so their ages measure stalls. If
        // progress becomes 10 at 1000 and is still 10 at 5000, fields(8000) reports a
        // progressAgeMs of 7000.
        if (progress != this.progress) progressAt = now
        if (bytes != this.bytes) growthAt = now
        this.progress = progress
        this.bytes = bytes
        state = appState
        sampledAt = now
        samples++
    }

    fun fields(now: Long) = mapOf(
        "progress" to progress,
        "bytes" to bytes,
        "samples" to samples,
        "sampleGapMs" to lastGap,
        "maxSampleGapMs" to maxGap,
        "sampleAgeMs" to (now - sampledAt).coerceAtLeast(0L),
        "progressAgeMs" to (now - progressAt).coerceAtLeast(0L),
        "growthAgeMs" to (now - growthAt).coerceAtLeast(0L),
        "elapsedMs" to (now - startedAt).coerceAtLeast(0L),
        "sampleAppState" to state,
    )
}
