/*
 * Tracks running compression jobs by id, and the object's monitor guards every map access; mutex
 * is a shared coroutine lock exposed to callers.
 */
package com.jalnetra.photo.data

import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

internal object CompressionExecution {
    val mutex = Mutex()
    private val jobs = linkedMapOf<String, Job>()

    @Synchronized
    fun register(id: String, job: Job) {
        jobs[id] = job
    }

    @Synchronized
    fun unregister(id: String, job: Job) {
        // The identity check stops a finished older job from removing a newer job registered under
        // the same id.
        if (jobs[id] === job) jobs.remove(id)
    }

    @Synchronized
    fun cancel(id: String) {
        jobs[id]?.cancel()
    }

    @Synchronized
    fun isRunning(id: String): Boolean = id in jobs
}
