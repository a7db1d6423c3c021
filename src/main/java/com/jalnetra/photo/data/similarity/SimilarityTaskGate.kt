/*
 * Runs suspend blocks one at a time through a single shared coroutine Mutex.
 */
package com.jalnetra.photo.data.similarity

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 通过同一把锁串行执行相似度任务。
 */
object SimilarityTaskGate {
    private val mutex = Mutex()

    suspend fun <T> run(block: suspend () -> T): T =
        mutex.withLock { block() }
}
