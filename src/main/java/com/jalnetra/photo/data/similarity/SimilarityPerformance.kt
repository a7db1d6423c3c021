/*
 * Keeps per-metric call counts, total and maximum time, slow-call counts and failure counts in
 * atomic counters, so concurrent workers can record without locks. measure wraps a suspend block
 * and records its elapsed time and whether it threw. snapshot turns every metric with at least one
 * call into a map. Counters are never reset.
 */
package com.jalnetra.photo.data.similarity

import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * Lightweight performance ledger per pipeline metric. Hot paths aggregate in memory;
 * [snapshot] exposes one compact summary for every metric that was recorded.
 */
internal class SimilarityPerformance {
    enum class Metric { CANDIDATE_WRITE, QUEUE_PREPARE, QUEUE_READ, FEATURE_READ, VERIFY_BATCH, VERIFY_PAIR, VERIFY_WRITE, FEATURE_BATCH, FEATURE_WRITE }

    private class Counter {
        val count: AtomicLong = AtomicLong()
        val nanos: AtomicLong = AtomicLong()
        val max: AtomicLong = AtomicLong()
        val slow: AtomicLong = AtomicLong()
        val failed: AtomicLong = AtomicLong()
    }

    /**
     * A counter exists for every enum entry from the start, so getValue in record cannot miss.
     */
    private val counters = Metric.entries.associateWith { Counter() }

    fun record(metric: Metric, nanos: Long, failed: Boolean = false) {
        val counter = counters.getValue(metric)
        // Negative durations are clamped to zero before they are added.
        val safeNanos = nanos.coerceAtLeast(0L)
        counter.count.incrementAndGet()
        counter.nanos.addAndGet(safeNanos)
        counter.max.updateAndGet { max(it, safeNanos) }
        // A call counts as slow when it takes at least one second.
        if (safeNanos >= 1_000_000_000L) counter.slow.incrementAndGet()
        if (failed) counter.failed.incrementAndGet()
    }

    suspend fun <T> measure(metric: Metric, block: suspend () -> T): T {
        val start = System.nanoTime()
        // Starts as true, so an exception thrown by block, cancellation included, is recorded as a
        // failure; the finally block records the call on both paths.
        var failed = true
        try {
            val result = block()
            failed = false
            return result
        } finally {
            record(metric, System.nanoTime() - start, failed)
        }
    }

    /**
     * The atomics are read one at a time, so a snapshot taken while record runs can mix values
     * from slightly different moments. Milliseconds are truncated, so 1,999,999 ns becomes 1.
     */
    fun snapshot(): List<Map<String, Any>> = counters.mapNotNull { (metric, counter) ->
        val calls = counter.count.get()
        if (calls == 0L) null else linkedMapOf(
            "metric" to metric.name.lowercase(),
            "calls" to calls,
            "totalMs" to counter.nanos.get() / 1_000_000L,
            "maxMs" to counter.max.get() / 1_000_000L,
            "slow1s" to counter.slow.get(),
            "failed" to counter.failed.get(),
        )
    }
}
