/*
 * Collects memory diagnostics and writes them through AppLogger, with every step run inside safely
 * so a diagnostic failure never reaches the caller. Callers report owner lifetimes, scans, cancel
 * requests and decodes; each is recorded in MemoryDiagnosticTracker and, if the rate gate allows,
 * queued as an Event on a bounded channel. Nothing reaches AppLogger until start launches one IO
 * coroutine that drains the channel and another that samples the heap every SAMPLE_INTERVAL_MS.
 * Events the gate rejects or the full channel refuses are only counted, and that count appears in
 * each heap snapshot.
 */
package com.jalnetra.photo.data.diagnostics

import android.os.SystemClock

import com.jalnetra.photo.AppLogger

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * Memory diagnostics: tracks owner lifetimes, scans and decodes, samples heap use every
 * [SAMPLE_INTERVAL_MS] and writes the results to [AppLogger]. Records counts and ids only.
 */
object MemoryDiagnostics {

    private val tracker = MemoryDiagnosticTracker()
    private val rate = MemoryDiagnosticRateGate()
    private val started = AtomicBoolean(false)
    private val suppressed = AtomicLong(0)
    /**
     * Null until registerThumbnailCache runs, and snapshots then report 0 bytes.
     */
    @Volatile private var cacheBytes: (() -> Long)? = null

    private val events =
        Channel<Event>(capacity = 32)
    /**
     * SupervisorJob keeps one loop running if the other fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun start() = safely {
        // compareAndSet lets only the first call launch the two loops; later calls return at once.
        if (!started.compareAndSet(false, true)) return@safely
        // Queued events are logged here on the IO scope, off the callers.
        scope.launch {
            for (event in events) safely {
                AppLogger.event(
                    "MemoryDiag",
                    "memory_task",
                    event.phase,
                    data = event.fields,
                )
            }
        }
        scope.launch {
            while (isActive) {
                safely { sample() }
                delay(SAMPLE_INTERVAL_MS)
            }
        }
    }
    private data class Event(val phase: String, val fields: Map<String, Any?>)

    /**
     * The fields lambda runs only after the rate gate accepts the event, so rejected events build
     * no map.
     */
    private fun event(phase: String, fields: () -> Map<String, Any?>) = safely {
        val now = SystemClock.elapsedRealtime()
        if (!rate.event(now)) {
            suppressed.incrementAndGet()
            return@safely
        }
        val runtime = Runtime.getRuntime()
        /**
         * heapUsedMb uses integer division, so 157,286,400 used bytes gives 150. This local
         * shadows the channel, hence this.events below.
         */
        val events = Event(
            phase,
            fields() + mapOf(
                "atElapsedMs" to now,
                "heapUsedMb" to (runtime.totalMemory() - runtime.freeMemory()) / MEGABYTE,
                "appState" to AppLogger.currentAppState(),
            ),
        )
        if (this.events.trySend(events).isFailure) suppressed.incrementAndGet()
    }

    private fun sample() {
        val runtime = Runtime.getRuntime()
        // The fraction is used over max heap: 410 MB used of a 512 MB max is about 0.8008, so high
        // is true.
        val heapFraction =
            (runtime.totalMemory() - runtime.freeMemory()).toDouble() / runtime.maxMemory()
        val high = heapFraction >= HIGH_HEAP_FRACTION
        val now = SystemClock.elapsedRealtime()
        // The gate gets the time and the high flag and decides whether this tick is logged. When
        // it declines, no tracker snapshot is taken.
        if (!rate.sample(now, high)) return

        // One snapshot is split by OWNER_KEYS into a work event and an owners event, and both
        // share the same sampleAt.
        val snapshot = tracker.snapshot(now)
        AppLogger.event(
            "MemoryDiag",
            "memory_pressure",
            "snapshot",
            data = AppLogger.heapSnapshot() + mapOf(
                "sampleAt" to now,
                "high" to high,
                "screen" to AppLogger.currentScreen(),
                "appState" to AppLogger.currentAppState(),
                "thumbnailCacheBytes" to (cacheBytes?.invoke() ?: 0L),
                "suppressedEvents" to suppressed.get(),
            ),
        )
        AppLogger.event(
            "MemoryDiag",
            "memory_work",
            "snapshot",
            data = snapshot.filterKeys { it !in OWNER_KEYS } + mapOf("sampleAt" to now),
        )
        // Owner and entry counts only.
        AppLogger.event(
            "MemoryDiag",
            "memory_owners",
            "snapshot",
            data = snapshot.filterKeys { it in OWNER_KEYS } + mapOf("sampleAt" to now),
        )
    }

    /** Registers a reader for the thumbnail cache size. */
    fun registerThumbnailCache(reader: () -> Long) = safely { cacheBytes = reader }

    /** Registers an owner with the tracker; returns 0 when tracking failed. */
    fun ownerCreated(owner: Any, kind: String): Long {
        var token = 0L
        // A tracker failure leaves token at 0, and the created event is still sent with ownerId 0.
        safely { token = tracker.ownerCreated(owner, kind) }
        event("created") { mapOf("ownerId" to token, "kind" to kind) }
        return token
    }

    fun ownerEnded(token: Long, kind: String) = safely {
        tracker.ownerEnded(token)
        event("ended") { mapOf("ownerId" to token, "kind" to kind) }
    }

    fun cancelRequested(id: String?) = safely {
        if (id == null) return@safely
        tracker.cancelRequested(id, SystemClock.elapsedRealtime())
        event("cancel_requested") { mapOf("scanId" to id) }
    }

    suspend fun <T> scan(id: String, origin: String, block: suspend () -> T): T {
        var token = 0L
        safely { token = tracker.beginScan(id, SystemClock.elapsedRealtime()) }
        event("started") { mapOf("scanId" to id, "origin" to origin) }
        // This stays failed when block throws anything but cancellation, because neither
        // assignment below runs.
        var outcome = "failed"
        try {
            val value = block()
            // A block that returns after its coroutine was cancelled is still reported as
            // cancelled.
            outcome =
                if (coroutineContext.isActive) {
                    "returned"
                } else {
                    "cancelled"
                }
            return value
        } catch (cancelled: CancellationException) {
            outcome = "cancelled"
            throw cancelled
        } finally {
            safely {
                // A zero token means beginScan failed, so endScan is skipped and the event carries
                // only the id and outcome.
                val generations =
                    if (token != 0L) tracker.endScan(token, SystemClock.elapsedRealtime())
                    else emptyMap<String, Long>()
                event("exited") {
                    generations + mapOf("scanId" to id, "outcome" to outcome)
                }
            }
        }
    }

    fun <T> decode(block: () -> T): T {
        var counted = false
        safely {
            val active = tracker.activeDecodes.incrementAndGet()
            // This is set only after the increment succeeds, so finally decrements only what was
            // added.
            counted = true
            // This keeps the highest count seen: active 3 against peak 2 leaves peak 3.
            tracker.peakDecodes.accumulateAndGet(active) { a, b -> maxOf(a, b) }
        }
        try {
            return block()
        } finally {
            if (counted) safely { tracker.activeDecodes.decrementAndGet() }
        }
    }

    private const val MEGABYTE = 1024 * 1024L
    private const val HIGH_HEAP_FRACTION = 0.80
    private const val SAMPLE_INTERVAL_MS = 15_000L
    private val OWNER_KEYS = setOf(
        "activityReachable", "destroyedActivityReachable", "viewModelReachable",
        "clearedViewModelReachable", "ownerDetailsDropped",
        "mediaEntries", "similarEntries", "organizedEntries", "deletedEntries",
        "favoriteEntries", "statusEntries",
    )

    /** Runs one piece of diagnostic work, containing every exception and out-of-memory error. */
    internal inline fun safely(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            // The diagnostic is advisory; its failure is never the app's problem.
        } catch (e: OutOfMemoryError) {
            // A full heap must not fail the app through a diagnostic either.
        }
    }
}
