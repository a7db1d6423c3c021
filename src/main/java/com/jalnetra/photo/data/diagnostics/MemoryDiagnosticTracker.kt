/*
 * Tracks scan lifetimes, cancellation latency, decode counters and weakly held owner objects for
 * memory diagnostics, all under the instance lock except the two atomic decode counters. beginScan
 * returns a token that endScan must later receive; cancelRequested stamps matching open scans in
 * between. ownerCreated and ownerEnded do the same for owners, and snapshot merges everything into
 * one map. Both detail maps hold at most capacity entries and drop the oldest first, while the
 * running totals keep counting.
 */
package com.jalnetra.photo.data.diagnostics

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger

/** 有界诊断跟踪器：只保存标识和检查时仍可达对象，不保存 Activity/ViewModel 强引用。 */
class MemoryDiagnosticTracker(
    private val capacity: Int = 64,
    private val weakReference: (Any) -> WeakReference<Any> = { WeakReference(it) },
) {
    // cancelAt stays null until the first cancel request for this id, so endScan can measure
    // cancel-to-exit time.
    private data class Task(
        val id: String,
        val started: Long,
        var cancelAt: Long? = null,
    )

    private data class Owner(
        val kind: String,
        val reference: WeakReference<Any>,
        var ended: Boolean = false,
    )

    // Insertion order makes keys.first() the oldest entry, which is the one evicted at capacity.
    private val tasks = LinkedHashMap<Long, Task>()
    private val owners = LinkedHashMap<Long, Owner>()
    // One counter feeds both scan and owner tokens, so no two tokens from this tracker are ever
    // equal.
    private var sequence = 0L
    private var starts = 0L
    private var finishes = 0L
    private var activeScans = 0
    private var peakScans = 0
    private var cancellations = 0L
    private var taskDetailsDropped = 0L
    private var ownerDetailsDropped = 0L
    // Callers update these atomics directly without the lock; snapshot only reads them.
    val activeDecodes = AtomicInteger()
    val peakDecodes = AtomicInteger()

    init {
        require(capacity > 0)
    }

    @Synchronized
    fun beginScan(id: String, now: Long): Long {
        val token = ++sequence
        activeScans++; peakScans = maxOf(peakScans, activeScans); starts++
        if (tasks.size >= capacity) { tasks.remove(tasks.keys.first()); taskDetailsDropped++ }
        tasks[token] = Task(id, now)
        return token
    }

    @Synchronized
    fun cancelRequested(id: String, now: Long) {
        // Only scans not yet stamped are updated, so repeating a cancel for the same id adds
        // nothing.
        tasks.values.filter { it.id == id && it.cancelAt == null }.forEach {
            it.cancelAt = now
            cancellations++
        }
    }

    @Synchronized
    fun endScan(token: Long, now: Long): Map<String, Long> {
        val task = tasks.remove(token)
        // Decremented even when the token's detail was evicted.
        activeScans--
        finishes++
        return mapOf(
            "durationMs" to (task?.let { now - it.started } ?: -1L),
            "cancelToExitMs" to (task?.cancelAt?.let { now - it } ?: -1L),
            "activeScans" to activeScans.toLong(),
        )
    }

    @Synchronized
    fun ownerCreated(owner: Any, kind: String): Long {
        // Cleared references are pruned first so dead owners do not force evictions.
        owners.entries.removeAll { it.value.reference.get() == null }
        if (owners.size >= capacity) { owners.remove(owners.keys.first()); ownerDetailsDropped++ }
        val token = ++sequence
        owners[token] = Owner(kind, weakReference(owner))
        return token
    }

    @Synchronized fun ownerEnded(token: Long) { owners[token]?.ended = true }

    @Synchronized
    fun snapshot(now: Long): Map<String, Long> {
        owners.entries.removeAll { it.value.reference.get() == null }
        val counts = LinkedHashMap<String, Long>()
        owners.values.forEach { owner ->
            val target = owner.reference.get()
            // Sizes from every reachable owner are summed per collection name.
            if (target is MemoryDiagnosticCollections) {
                try {
                    target.memoryCollectionSizes().forEach { (name, size) ->
                        counts[name] = (counts[name] ?: 0L) + size
                    }
                } catch (e: Exception) {
                    // 诊断数据尽力收集，单个对象失败时跳过其余条目
                }
            }
        }
        // Map plus lets the right side win, so a collection named like a fixed key replaces that
        // value.
        return linkedMapOf(
            "activeScans" to activeScans.toLong(), "peakScans" to peakScans.toLong(),
            "scanStarts" to starts, "scanExits" to finishes,
            "cancelRequests" to cancellations, "cancelPendingTracked" to tasks.values.count { it.cancelAt != null }.toLong(),
            "oldestTrackedScanMs" to (tasks.values.minOfOrNull { it.started }?.let { now - it } ?: 0L),
            "taskDetailsDropped" to taskDetailsDropped,
            "activeDecodes" to activeDecodes.get().toLong(), "peakDecodes" to peakDecodes.get().toLong(),
            "activityReachable" to owners.values.count { it.kind == "activity" }.toLong(),
            "destroyedActivityReachable" to owners.values.count { it.kind == "activity" && it.ended }.toLong(),
            "viewModelReachable" to owners.values.count { it.kind == "viewModel" }.toLong(),
            "clearedViewModelReachable" to owners.values.count { it.kind == "viewModel" && it.ended }.toLong(),
            "ownerDetailsDropped" to ownerDetailsDropped,
        ) + counts
    }
}
